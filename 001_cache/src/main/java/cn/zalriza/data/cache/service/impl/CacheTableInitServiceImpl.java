/*
 * Supplies the cache table's creation SQL for the MySQL TableInitService mechanism. It reads
 * mysql/init/init.sql through the injected SqlFileReader each time it is asked.
 */
package cn.zalriza.data.cache.service.impl;

import cn.zalriza.data.mysql.service.SqlFileReader;
import cn.zalriza.data.mysql.service.TableInitService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * mysql模式下的表初始化
 * 
 */
public class CacheTableInitServiceImpl implements TableInitService {

    @Autowired
    private SqlFileReader sqlFileReader;

    @Override
    public String getCreateTableSql() {
        return sqlFileReader.readSqlFile("mysql/init/init.sql");
    }
}
