/*
 * Switches caching to a MySQL-backed store. It scans the cache package for Spring components and
 * its dao package for MyBatis mappers. It also supplies default CacheServiceImpl and
 * CacheTableInitServiceImpl beans, each registered only when its @ConditionalOnMissingBean check
 * finds no matching bean.
 */
package cn.zalriza.data.cache.config;

import cn.zalriza.data.cache.service.CacheService;
import cn.zalriza.data.cache.service.impl.CacheServiceImpl;
import cn.zalriza.data.cache.service.impl.CacheTableInitServiceImpl;
import cn.zalriza.data.mysql.service.TableInitService;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 切换缓存服务，使用mysql存储缓存
 *
 */
@Configuration
@ComponentScan(basePackages = "cn.zalriza.data.cache")
@MapperScan(value = "cn.zalriza.data.cache.dao")
public class MysqlCacheConfiguration {

    @Bean
    @ConditionalOnMissingBean(value = CacheService.class)
    public CacheService cacheService() {
        return new CacheServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(value = CacheServiceImpl.class)
    public TableInitService tableInitService() {
        return new CacheTableInitServiceImpl();
    }

}
