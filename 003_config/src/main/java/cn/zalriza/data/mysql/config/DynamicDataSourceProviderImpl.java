/*
 * Turns the Druid data source settings bound into MysqlProperties into live pool objects for the
 * dynamic routing layer. loadDataSources walks each named entry of the configured map and builds
 * one DruidDataSource per entry by copying its driver, connection and pool-sizing values. It
 * returns the pools keyed by the same names, and MysqlConfiguration then registers every one with
 * the routing data source.
 */
package cn.zalriza.data.mysql.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.baomidou.dynamic.datasource.provider.DynamicDataSourceProvider;

import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 服务描述：根据配置文件创建 Druid 数据源
 **/
@Component
public class DynamicDataSourceProviderImpl implements DynamicDataSourceProvider {

    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceProviderImpl.class);

    @Autowired
    private MysqlProperties mysqlProperties;

    @Override
    public Map<String, DataSource> loadDataSources() {
        log.info("Loading data sources...");
        // Keys come from a map, so they are unique and toMap cannot hit a duplicate-key failure;
        // an empty config map yields an empty result and no pools.
        Map<String, DataSource> result = mysqlProperties.getDruid().getDataSources().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    DruidDataSource druidDataSource = new DruidDataSource();
                    druidDataSource.setDriverClassName(entry.getValue().getDriverClassName());
                    druidDataSource.setUrl(entry.getValue().getUrl());
                    druidDataSource.setUsername(entry.getValue().getUsername());
                    druidDataSource.setPassword(entry.getValue().getPassword());
                    druidDataSource.setInitialSize(entry.getValue().getInitialSize());
                    druidDataSource.setMaxActive(entry.getValue().getMaxActive());
                    druidDataSource.setMinIdle(entry.getValue().getMinIdle());
                    druidDataSource.setMaxWait(entry.getValue().getMaxWait());
                    druidDataSource.setTimeBetweenEvictionRunsMillis(entry.getValue().getTimeBetweenEvictionRunsMillis());
                    druidDataSource.setMinEvictableIdleTimeMillis(entry.getValue().getMinEvictableIdleTimeMillis());
                    return druidDataSource;
                }));
        // Only the names are logged, which keeps URLs and passwords out of the log.
        log.info("Loaded data sources: {}", result.keySet());
        return result;
    }

}
