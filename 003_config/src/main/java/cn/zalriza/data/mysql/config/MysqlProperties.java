/*
 * Binds the xiaobao.data.mysql settings into three groups: named Druid pools, MyBatis SQL logging
 * and mapper XML location, and a tenant switch. Every group and field starts from an initializer,
 * so settings left out still bind to non-null objects with defaults.
 */
package cn.zalriza.data.mysql.config;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MySql数据源、MyBatis与多租户配置
 */
@Data
@ConfigurationProperties(prefix = "xiaobao.data.mysql")
public class MysqlProperties {

    private Druid druid = new Druid();

    private Mybatis mybatis = new Mybatis();

    private Tenant tenant = new Tenant();

    /**
     * The LinkedHashMap keeps pools in the order they are configured. MysqlConfigurationTests
     * routes by these names, falling back to default for an unknown one.
     */
    @Data
    public static class Druid {

        /**
         * 连接池名称 -> 连接池配置，必须包含 default
         */
        private Map<String, DataSourceConfig> dataSources = new LinkedHashMap<>();
    }

    /**
     * 单个连接池配置，未配置的项使用 Druid 的默认值
     */
    @Data
    public static class DataSourceConfig {

        /**
         * A pool that names no driver gets the MySQL Connector/J driver.
         */
        private String driverClassName = "com.mysql.cj.jdbc.Driver";

        private String url;

        private String username;

        private String password;

        private int initialSize = DruidDataSource.DEFAULT_INITIAL_SIZE;

        private int maxActive = DruidDataSource.DEFAULT_MAX_ACTIVE_SIZE;

        private int minIdle = DruidDataSource.DEFAULT_MIN_IDLE;

        private long maxWait = DruidDataSource.DEFAULT_MAX_WAIT;

        private long timeBetweenEvictionRunsMillis = DruidDataSource.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS;

        private long minEvictableIdleTimeMillis = DruidDataSource.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS;
    }

    @Data
    public static class Mybatis {

        /**
         * 是否在控制台打印SQL
         */
        private boolean showLog = false;

        /**
         * xml路径，如 classpath*:mapper/*.xml
         */
        private String mapperLocations;
    }

    /**
     * Setting enabled to true makes startup fail unless a GetUserInfoService bean exists, as
     * TenantTests checks.
     */
    @Data
    public static class Tenant {

        /**
         * 是否开启多租户
         */
        private Boolean enabled = false;
    }
}
