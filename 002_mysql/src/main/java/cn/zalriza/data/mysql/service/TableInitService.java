package cn.zalriza.data.mysql.service;

/**
 * 表初始化：提供建表语句，启动时由 CreateTableServiceImpl 同步到数据库
 */
public interface TableInitService {

    /**
     * 建表sql（CREATE TABLE，可包含多条）
     */
    String getCreateTableSql();

    /**
     * 所有表同步之后执行
     */
    default void initTable() {
    }

    /**
     * 所有 initTable 之后执行，用于初始化数据
     */
    default void initData() {
    }
}
