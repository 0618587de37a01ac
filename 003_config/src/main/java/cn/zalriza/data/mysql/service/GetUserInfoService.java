package cn.zalriza.data.mysql.service;

import cn.zalriza.data.mysql.dto.UserBaseInfo;

/**
 * 获取当前登录用户，由使用方实现（多租户与自动填充使用）
 */
public interface GetUserInfoService {

    /**
     * 当前登录用户，无登录用户时返回 null
     */
    UserBaseInfo getLoginNkUserInfo();
}
