/*
 * Runs the table sync on xiaobao_sync with update and delete both on, declaring sync_demo through
 * a TableInitService whose hooks log into EVENTS. Tests change the live schema by hand, then check
 * what the create-table URL reports and what autoCreateTable repairs. The startup sync has already
 * created sync_demo, so the tests that alter it can rely on it existing. A test that changes the
 * delete flag on the shared config bean must restore it.
 */
package cn.zalriza.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.zalriza.data.mysql.config.MySqlCreateConfig;
import cn.zalriza.data.mysql.controller.CreateTableController;
import cn.zalriza.data.mysql.pojo.vo.CreateSqlVO;
import cn.zalriza.data.mysql.service.SqlFileReader;
import cn.zalriza.data.mysql.service.TableInitService;
import cn.zalriza.data.mysql.service.impl.CreateTableServiceImpl;
import cn.zalriza.example.ExampleApplication;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Table sync on database xiaobao_sync, with the update and delete flags on.
 */
@AutoConfigureMockMvc
@SpringBootTest(classes = {ExampleApplication.class, TableSyncTests.SyncApp.class}, properties = {
        "xiaobao.data.mysql.druid.data-sources.default.url=jdbc:mysql://127.0.0.1:3306/xiaobao_sync?createDatabaseIfNotExist=true",
        "xiaobao.data.mysql.create.is-auto-update-table=true",
        "xiaobao.data.mysql.create.is-auto-delete-table=true"})
class TableSyncTests {

    /** What the application's init hooks saw, in order. */
    static final List<String> EVENTS = new ArrayList<>();

    @Configuration
    static class SyncApp {
        @Bean
        TableInitService syncDemo(DataSource dataSource) {
            return new TableInitService() {
                @Override
                public String getCreateTableSql() {
                    // The declared shape that drifted columns are compared against: note
                    // varchar(10) NOT NULL and amount decimal(10,4).
                    return "CREATE TABLE sync_demo (id int NOT NULL AUTO_INCREMENT, name varchar(20), note varchar(10) NOT NULL,"
                            + " amount decimal(10,4) COMMENT 'amount', PRIMARY KEY (id))";
                }

                @Override
                public void initTable() {
                    // Counting rows here gives 0 right after creation. This shows initTable runs
                    // once the table exists and before any data hook.
                    EVENTS.add("initTable rows " + new JdbcTemplate(dataSource).queryForObject("select count(*) from sync_demo", Integer.class));
                }

                @Override
                public void initData() {
                    EVENTS.add("initData");
                }
            };
        }
    }

    @Autowired
    private DataSource dataSource;

    @Autowired
    private CreateTableServiceImpl createTableService;

    @Autowired
    private MySqlCreateConfig mySqlCreateConfig;

    @Autowired
    private MockMvc mockMvc;

    private Map<String, String> syncDemoColumns() {
        // concat_ws skips null parts, so a nullable column gets no "not null" and an empty extra
        // adds nothing. For example, id reads "int(11) not null auto_increment" and name reads
        // "varchar(20)".
        return new JdbcTemplate(dataSource).queryForList("select column_name, concat_ws(' ', column_type, if(is_nullable = 'NO', 'not null', null),"
                        + " nullif(extra, '')) column_type from information_schema.columns"
                        + " where table_schema = database() and table_name = 'sync_demo'").stream()
                .collect(Collectors.toMap(row -> (String) row.get("column_name"), row -> (String) row.get("column_type")));
    }

    // Counts tables of that name in the current database, giving 1 or 0.
    private int tables(String name) {
        return new JdbcTemplate(dataSource).queryForObject("select count(*) from information_schema.tables"
                + " where table_schema = database() and table_name = ?", Integer.class, name);
    }

    @Test
    void createsAMissingTableThenRunsTheHooks() {
        // Dropping the table forces the create path. EVENTS is cleared because the startup sync
        // already ran the hooks once.
        new JdbcTemplate(dataSource).execute("drop table if exists sync_demo");
        EVENTS.clear();
        createTableService.autoCreateTable();
        assertEquals(1, tables("sync_demo"));
        // initTable must come before initData.
        assertEquals(List.of("initTable rows 0", "initData"), EVENTS);
    }

    @Test
    void listsThePendingChangesOnTheUrlAndAppliesThem() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // One ALTER produces each kind of drift: a dropped column, a narrowed varchar, a changed
        // decimal scale, a widened id and an undeclared column.
        jdbc.execute("alter table sync_demo drop column name, modify note varchar(5) NOT NULL, modify amount decimal(10,2) comment 'amount',"
                + " modify id bigint NOT NULL AUTO_INCREMENT, add column extra int");
        // No TableInitService declares this table, and its name is mixed case.
        jdbc.execute("create table if not exists Sync_Stray (id int)");

        // A GET on the URL lists the pending changes as JSON without applying them.
        String json = mockMvc.perform(get("/data/mysql/create-table")).andReturn().getResponse().getContentAsString();
        List<CreateSqlVO> changes = new ObjectMapper().readValue(json, new TypeReference<List<CreateSqlVO>>() { });
        // Traced from the drift above: the dropped name column gives add_column at risk 0. note,
        // amount and id each give modify_column_type at risk 3. The undeclared extra column gives
        // delete_column at risk 9, and Sync_Stray gives delete_table at risk 10.
        assertThat(changes).extracting(CreateSqlVO::getTableName, CreateSqlVO::getOperateType, CreateSqlVO::getRiskLevel)
                .containsExactlyInAnyOrder(
                        tuple("sync_demo", "add_column", 0),
                        tuple("sync_demo", "modify_column_type", 3),
                        tuple("sync_demo", "modify_column_type", 3),
                        tuple("sync_demo", "modify_column_type", 3),
                        tuple("sync_demo", "delete_column", 9),
                        tuple("Sync_Stray", "delete_table", 10));

        // Applies the listed changes. Afterwards every column matches its declaration again and
        // extra is gone.
        createTableService.autoCreateTable();
        assertEquals(Map.of("id", "int(11) not null auto_increment", "name", "varchar(20)", "note", "varchar(10) not null",
                "amount", "decimal(10,4)"), syncDemoColumns());
        // The stray table is dropped because the delete flag is on.
        assertEquals(0, tables("Sync_Stray"));
    }

    @Test
    void keepsAnUndeclaredTableWithTheDeleteFlagOff() {
        // Turns the flag off on the config bean while the application runs. The finally block
        // restores it and drops the table, so later tests see neither.
        mySqlCreateConfig.setIsAutoDeleteTable(false);
        try {
            new JdbcTemplate(dataSource).execute("create table if not exists sync_stray (id int)");
            createTableService.autoCreateTable();
            assertEquals(1, tables("sync_stray"));
        } finally {
            mySqlCreateConfig.setIsAutoDeleteTable(true);
            new JdbcTemplate(dataSource).execute("drop table sync_stray");
        }
    }

    @Test
    void blankUrlRegistersNoController() {
        // A separate context with the URL empty. Port 0 takes a free port for the server it
        // starts.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .run("--xiaobao.data.mysql.createTable.url=", "--server.port=0")) {
            assertThat(context.getBeansOfType(CreateTableController.class)).isEmpty();
        }
    }

    @Test
    void sqlFileReaderReadsAClasspathFile(@Autowired SqlFileReader sqlFileReader) {
        // init.sql on the classpath begins with the cache table's definition.
        assertThat(sqlFileReader.readSqlFile("mysql/init/init.sql")).startsWith("CREATE TABLE cache_data");
    }
}
