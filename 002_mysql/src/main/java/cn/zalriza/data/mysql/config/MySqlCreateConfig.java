package cn.zalriza.data.mysql.config;

import lombok.Data;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MySql对象创建配置
 */
@Data
@ConfigurationProperties(prefix = "xiaobao.data.mysql.create")
@MapperScan("cn.zalriza.data.mysql.dao")
public class MySqlCreateConfig {

    /**
     * 是否自动创建表
     */
    public Boolean isAutoCreateTable = true;

    /**
     * 是否自动修改表
     */
    public Boolean isAutoUpdateTable = false;

    /**
     * 是否自动删除表
     */
    public Boolean isAutoDeleteTable = false;


}
