package cn.zalriza.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

/**
 * The example's own configuration against MariaDB: the context starts and the table sync creates
 * the cache table in database xiaobao.
 */
@SpringBootTest
class ExampleApplicationTests {

    @Autowired
    private DataSource dataSource;

    @Test
    void startsAndCreatesTheCacheTable() {
        // Queries information_schema, so this passes only if the startup sync really created
        // cache_data in schema xiaobao, not just ran without error.
        assertEquals(1, new JdbcTemplate(dataSource).queryForObject(
                "select count(*) from information_schema.tables where table_schema = 'xiaobao' and table_name = 'cache_data'",
                Integer.class));
    }
}
