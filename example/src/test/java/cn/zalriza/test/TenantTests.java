/*
 * With tenancy on and DemoApp's login user in merchant 1, checks that mapper queries see only that
 * merchant except on sys_dict. It also checks that the cache and the table sync still work on
 * xiaobao_tenant, and that startup fails without a GetUserInfoService.
 */
package cn.zalriza.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.zalriza.data.cache.service.CacheService;
import cn.zalriza.data.mysql.service.CreateTableService;
import cn.zalriza.example.ExampleApplication;
import cn.zalriza.test.DemoApp.DemoUser;
import cn.zalriza.test.DemoApp.DemoUserMapper;
import cn.zalriza.test.DemoApp.SysDictMapper;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tenancy on, with the login user of merchant 1.
 */
@SpringBootTest(classes = {ExampleApplication.class, DemoApp.class}, properties = {
        "xiaobao.data.mysql.druid.data-sources.default.url=jdbc:mysql://127.0.0.1:3306/xiaobao_tenant?createDatabaseIfNotExist=true",
        "xiaobao.data.mysql.tenant.enabled=true"})
class TenantTests {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private DemoUserMapper demoUserMapper;

    @Autowired
    private SysDictMapper sysDictMapper;

    @Autowired
    private CacheService cacheService;

    @Autowired
    private CreateTableService createTableService;

    @Test
    void queriesSeeOnlyTheLoginMerchantExceptSysDictAndTheLibraryTablesStillWork() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Plain JdbcTemplate bypasses the mappers, so these deletes and inserts cover every
        // merchant.
        jdbc.update("delete from demo_user");
        jdbc.update("delete from sys_dict");
        jdbc.update("insert into demo_user (name, merchant_id) values ('a', 1), ('b', 2), ('c', 2)");
        jdbc.update("insert into sys_dict (merchant_id) values (1), (2)");

        // Of the three rows, only a, in merchant 1, is visible through the mapper.
        assertThat(demoUserMapper.selectList(null)).extracting(DemoUser::getName).containsExactly("a");
        // Both sys_dict rows are counted, merchants 1 and 2, because this table is exempt from the
        // tenant condition.
        assertEquals(2, sysDictMapper.selectCount(null));

        // the cache table and the synced tables exist now: both run their own SQL unchanged
        cacheService.setCacheObject("tenant", "ok");
        assertEquals("ok", cacheService.getCacheObject("tenant"));
        // An empty change list means the sync found every declared table matching the database.
        assertThat(createTableService.getChangeSql()).isEmpty();
    }

    @Test
    void startFailsWithoutGetUserInfoService() {
        // Starts without DemoApp, so no GetUserInfoService bean exists.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(ExampleApplication.class)
                .web(WebApplicationType.NONE).properties("xiaobao.data.mysql.tenant.enabled=true").run().close());
        // getMostSpecificCause unwraps the startup exceptions down to the root message.
        assertEquals("开启多租户时请实现GetUserInfoService接口!", NestedExceptionUtils.getMostSpecificCause(e).getMessage());
    }
}
