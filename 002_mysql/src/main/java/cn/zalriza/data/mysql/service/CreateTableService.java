package cn.zalriza.data.mysql.service;

/**
 * mysql 建表
 *
 */
public interface CreateTableService {

}
