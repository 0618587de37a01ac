/*
 * Identity of the current login user: merchant, user id and name.
 */
package cn.zalriza.data.mysql.dto;

import lombok.Data;

/**
 * 登录用户基础信息
 */
@Data
public class UserBaseInfo {

    /**
     * 商户id（多租户字段 merchant_id）
     */
    private Long merchantId;

    private Long userId;

    private String userName;
}
