package cn.zalriza.data.mysql.service;

import cn.zalriza.data.mysql.pojo.vo.CreateSqlVO;

import java.util.List;

/**
 * mysql 建表
 *
 */
public interface CreateTableService {

    /**
     * 配置的建表语句与数据库的差异（待执行的变更）
     */
    List<CreateSqlVO> getChangeSql();
}
