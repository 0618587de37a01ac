/*
 * Starts the example with DemoApp on two Druid pools, default on xiaobao_config and other on
 * xiaobao_config2, with SQL logging and the XML mapper location turned on. It checks pool routing,
 * an XML mapper with printed SQL, paging, audit field filling and transaction rollback. The
 * database persists between runs, so each test first deletes the rows carrying its own name
 * marker.
 */
package cn.zalriza.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.zalriza.example.ExampleApplication;
import cn.zalriza.test.DemoApp.DemoUser;
import cn.zalriza.test.DemoApp.DemoUserMapper;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Two pools, an XML mapper with the SQL log on, and a login user.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = {ExampleApplication.class, DemoApp.class}, properties = {
        "xiaobao.data.mysql.druid.data-sources.default.url=jdbc:mysql://127.0.0.1:3306/xiaobao_config?createDatabaseIfNotExist=true",
        "xiaobao.data.mysql.druid.data-sources.other.url=jdbc:mysql://127.0.0.1:3306/xiaobao_config2?createDatabaseIfNotExist=true",
        "xiaobao.data.mysql.druid.data-sources.other.username=root",
        "xiaobao.data.mysql.mybatis.show-log=true",
        "xiaobao.data.mysql.mybatis.mapper-locations=classpath*:mapper/*.xml"})
class MysqlConfigurationTests {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private DemoUserMapper demoUserMapper;

    @Autowired
    private PlatformTransactionManager transactionManager;

    // After insert the generated AUTO id is set on the object, which is what lets the tests reload
    // it with selectById.
    private DemoUser insert(String name) {
        DemoUser user = new DemoUser();
        user.setName(name);
        demoUserMapper.insert(user);
        return user;
    }

    @Test
    void routesToDefaultToTheNamedPoolAndFallsBackForAnUnknownName() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // With no pool name pushed, queries go to the default pool.
        assertEquals("xiaobao_config", jdbc.queryForObject("select database()", String.class));
        try {
            // Pushing a name routes this thread's following queries to that pool.
            DynamicDataSourceContextHolder.push("other");
            assertEquals("xiaobao_config2", jdbc.queryForObject("select database()", String.class));
            // An unknown pool name falls back to default instead of failing.
            DynamicDataSourceContextHolder.push("no_such_pool");
            assertEquals("xiaobao_config", jdbc.queryForObject("select database()", String.class));
        } finally {
            // Clearing in finally stops the pushed names from leaking into later work on this
            // thread.
            DynamicDataSourceContextHolder.clear();
        }
    }

    @Test
    void runsTheXmlMapperAndPrintsTheSql(CapturedOutput output) {
        demoUserMapper.delete(Wrappers.<DemoUser>lambdaQuery().eq(DemoUser::getName, "xml"));
        insert("xml");
        assertEquals(1, demoUserMapper.countByName("xml"));
        // show-log prints each prepared statement to standard output, which OutputCaptureExtension
        // captures.
        assertThat(output.getOut()).contains("Preparing: select count(*) from demo_user where name = ?");
    }

    @Test
    void pageQueryReturnsThePageAndTheTotal() {
        demoUserMapper.delete(Wrappers.<DemoUser>lambdaQuery().eq(DemoUser::getName, "page"));
        for (int i = 0; i < 5; i++) {
            insert("page");
        }
        // Page 2 with size 2 over 5 matching rows returns rows 3 and 4. The total still counts all
        // 5 matching rows, not just the page.
        Page<DemoUser> page = demoUserMapper.selectPage(new Page<>(2, 2), Wrappers.<DemoUser>lambdaQuery().eq(DemoUser::getName, "page"));
        assertEquals(2, page.getRecords().size());
        assertEquals(5, page.getTotal());
    }

    @Test
    void fillsAuditFieldsOnInsertUpdateAndLogicalDelete() {
        try {
            DemoUser user = insert("fill");
            DemoUser saved = demoUserMapper.selectById(user.getId());
            // On insert the filler copies merchant 1 and user alice from the login user, and sets
            // deleted to 0.
            assertEquals(1L, saved.getMerchantId());
            assertEquals(1L, saved.getCreateUserId());
            assertEquals("alice", saved.getCreateUserName());
            assertEquals("alice", saved.getUpdateUserName());
            assertEquals(0, saved.getDeleted());
            assertThat(saved.getCreateTime()).isNotNull();
            assertThat(saved.getUpdateTime()).isNotNull();

            // Switching to bob changes only the update fields. The create fields keep alice.
            DemoApp.login(1L, 2L, "bob");
            saved.setName("fill-updated");
            demoUserMapper.updateById(saved);
            DemoUser updated = demoUserMapper.selectById(user.getId());
            assertEquals(2L, updated.getUpdateUserId());
            assertEquals("bob", updated.getUpdateUserName());
            assertEquals("alice", updated.getCreateUserName());

            // Setting deleted to 1 through updateById fills the deleted-user fields with the
            // current user, bob.
            updated.setDeleted(1);
            demoUserMapper.updateById(updated);
            DemoUser deleted = demoUserMapper.selectById(user.getId());
            assertEquals(1, deleted.getDeleted());
            assertEquals(2L, deleted.getDeletedUserId());
            assertEquals("bob", deleted.getDeletedUserName());

            // With no login user, the filler leaves the caller's own values: merchant 7 and name
            // job survive the insert and update.
            DemoApp.logout();
            DemoUser byJob = new DemoUser();
            byJob.setName("fill-no-user");
            byJob.setMerchantId(7L);
            byJob.setCreateUserName("job");
            demoUserMapper.insert(byJob);
            byJob.setUpdateUserName("job");
            demoUserMapper.updateById(byJob);
            DemoUser savedByJob = demoUserMapper.selectById(byJob.getId());
            assertEquals(7L, savedByJob.getMerchantId());
            assertEquals("job", savedByJob.getCreateUserName());
            assertEquals("job", savedByJob.getUpdateUserName());
            assertThat(savedByJob.getCreateTime()).isNotNull();
        } finally {
            // Restores alice because DemoApp's login state is static and shared with the other
            // tests.
            DemoApp.login(1L, 1L, "alice");
        }
    }

    @Test
    void rollbackUndoesTheInsert() {
        demoUserMapper.delete(Wrappers.<DemoUser>lambdaQuery().eq(DemoUser::getName, "rollback"));
        // Marking the transaction rollback-only undoes the insert. The count of 0 shows the mapper
        // joins the Spring transaction.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            insert("rollback");
            status.setRollbackOnly();
        });
        assertEquals(0, demoUserMapper.countByName("rollback"));
    }
}
