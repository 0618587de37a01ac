/*
 * Wires MySQL access for Spring from MysqlProperties: the Druid pools from
 * DynamicDataSourceProviderImpl sit behind a DynamicRoutingDataSource, which backs both the
 * MyBatis-Plus SqlSessionFactory and the transaction manager. The session factory is assembled by
 * hand. It pulls in the interceptor chain (pagination, plus tenant filtering when enabled), the
 * date type handlers and, when present, the auto-fill handler. Tenant filtering and auto-fill both
 * read the login user from the optional GetUserInfoService, so enabling tenants without that
 * service stops startup.
 */
package cn.zalriza.data.mysql.config;

import cn.hutool.core.util.StrUtil;
import cn.zalriza.data.mysql.dto.UserBaseInfo;
import cn.zalriza.data.mysql.service.GetUserInfoService;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.provider.DynamicDataSourceProvider;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

import org.apache.ibatis.logging.stdout.StdOutImpl;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.LocalDateTimeTypeHandler;
import org.apache.ibatis.type.LocalDateTypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableConfigurationProperties({MysqlProperties.class})
@ComponentScan(basePackages = {"cn.zalriza.data.mysql"})
public class MysqlConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MysqlConfiguration.class);

    @Autowired
    private MysqlProperties mysqlProperties;

    // 开启多租户时 请实现 GetUserInfoService
    @Autowired(required = false)
    private GetUserInfoService getUserInfoService;

    /**
     * 初始化数据源
     *
     * @return 动态数据源提供者
     */
    @Bean
    public DynamicDataSourceProvider dynamicDataSourceProvider() {
        // Built with new here but still a Spring bean, so its autowired MysqlProperties field is
        // injected before dataSource calls loadDataSources.
        return new DynamicDataSourceProviderImpl();
    }

    /**
     * 初始化路由的数据源
     *
     * @return 动态路由数据源
     */
    @Bean
    @Primary
    public DataSource dataSource(DynamicDataSourceProvider dynamicDataSourceProvider) {
        DynamicRoutingDataSource dynamicRoutingDataSource = new DynamicRoutingDataSource();
        // The primary name must match one of the configured data source keys; with strict false
        // the library falls back to this primary when a requested name is not registered.
        dynamicRoutingDataSource.setPrimary("default");
        dynamicRoutingDataSource.setStrict(false);

        // 连接池数据源 loadDataSources()加载config中定义的连接池
        Map<String, DataSource> dataSourceMap = dynamicDataSourceProvider.loadDataSources();
        dynamicRoutingDataSource.setProvider(dynamicDataSourceProvider);
        // Each loaded pool is registered under its config key, so the routing names are exactly
        // the keys of the druid data sources map.
        dataSourceMap.forEach(dynamicRoutingDataSource::addDataSource);

        return dynamicRoutingDataSource;
    }


    /**
     * 数据库会话工厂
     *
     * @return sql  会话
     */
    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource, ObjectProvider<MybatisMetaObjectHandler> mybatisMetaObjectHandler) throws Exception {
        MybatisSqlSessionFactoryBean sessionFactory = new MybatisSqlSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);

        // A fresh factory bean has no configuration yet, and the log and customizer steps below
        // dereference it, so one is created first.
        if (sessionFactory.getConfiguration() == null) {
            sessionFactory.setConfiguration(new MybatisConfiguration());
        }

        // 是否显示日志
        if (mysqlProperties.getMybatis().isShowLog()) {
            sessionFactory.getConfiguration().setLogImpl(StdOutImpl.class);
        }
        // 设置xml路径
        if (StrUtil.isNotBlank(mysqlProperties.getMybatis().getMapperLocations())) {
            sessionFactory.setMapperLocations(
                    new PathMatchingResourcePatternResolver().getResources(mysqlProperties.getMybatis().getMapperLocations()));
        }
        // 拦截器、TypeHandler 与自动填充（仅有 GetUserInfoService 时存在）
        sessionFactory.setPlugins(mybatisPlusInterceptor());
        configurationCustomizer().customize(sessionFactory.getConfiguration());
        // The global config is replaced only when a MybatisMetaObjectHandler bean exists;
        // otherwise no auto-fill runs.
        mybatisMetaObjectHandler.ifAvailable(handler -> sessionFactory.setGlobalConfig(GlobalConfigUtils.defaults().setMetaObjectHandler(handler)));

        // getObject builds the SqlSessionFactory from everything set above, so every setting must
        // be applied before this call.
        return sessionFactory.getObject();
    }

    /**
     * 配置拦截器 加入mybatis拦截器
     *
     * @return mybatisPlus 拦截器
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // 集成分页拦截器
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));

        // 多租户
        if (mysqlProperties.getTenant().getEnabled()) {
            // The check runs when the interceptor bean is created, so a missing user service fails
            // startup instead of failing on the first query.
            if (getUserInfoService == null){
                throw new RuntimeException("开启多租户时请实现GetUserInfoService接口!");
            }
            interceptor.addInnerInterceptor(new TenantLineInnerInterceptor(new TenantLineHandler() {
                @Override
                public Expression getTenantId() {
                    UserBaseInfo userBaseInfo = getUserInfoService.getLoginNkUserInfo();
                    // The tenant id is the login user's merchantId as a SQL long literal; with no
                    // user or no merchantId, null is returned.
                    if (userBaseInfo != null && userBaseInfo.getMerchantId() != null) {
                        return new LongValue(userBaseInfo.getMerchantId());
                    }
                    return null;
                }

                @Override
                public String getTenantIdColumn() {
                    // Column name matching the merchantId property that MybatisMetaObjectHandler
                    // fills on insert.
                    return "merchant_id";
                }

                @Override
                public boolean ignoreTable(String tableName) {
                    // Only sys_dict, compared case-insensitively, is exempt from the tenant
                    // condition; every other table is filtered on merchant_id.
                    return "sys_dict".equalsIgnoreCase(tableName);
                }
            }));
        }

        return interceptor;
    }


    /**
     * 配置事务管理器
     *
     * @param dataSource 数据源
     * @return 事务管理器
     */
    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        // Wraps the same routing data source the session factory uses, so transactions and mapper
        // calls work on the same data source.
        return new DataSourceTransactionManager(dataSource);
    }


    @Bean
    public ConfigurationCustomizer configurationCustomizer() {
        return configuration -> {
            // 添加自定 TypeHandler
            TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
            // Registers on whatever configuration is passed in; sqlSessionFactory applies it to
            // its own configuration explicitly.
            typeHandlerRegistry.register(LocalDateTime.class, new LocalDateTimeTypeHandler());
            typeHandlerRegistry.register(LocalDate.class, new LocalDateTypeHandler());
        };
    }

    /**
     * 自动填充字段处理
     *
     * @return 自动填充处理器
     */
    @Bean
    @ConditionalOnMissingBean(value = MybatisMetaObjectHandler.class)
    @ConditionalOnBean(value = GetUserInfoService.class)
    public MybatisMetaObjectHandler mybatisMetaObjectHandler() {
        // Created only when a GetUserInfoService bean exists and no other MybatisMetaObjectHandler
        // bean is defined; the handler calls that service on every insert and update.
        return new MybatisMetaObjectHandler();
    }


}
