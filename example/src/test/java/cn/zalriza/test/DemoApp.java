/*
 * Test configuration that supplies what an application adds to the data modules. It provides a
 * login-user source backed by a static field, a TableInitService that creates demo_user and
 * sys_dict, and their entities and MyBatis mappers, found by scanning this package for @Mapper
 * interfaces. The login user is shared, mutable static state, so any test that changes it must log
 * alice back in afterwards.
 */
package cn.zalriza.test;

import cn.zalriza.data.mysql.dto.UserBaseInfo;
import cn.zalriza.data.mysql.service.GetUserInfoService;
import cn.zalriza.data.mysql.service.TableInitService;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.time.LocalDateTime;

import lombok.Data;
import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The application's part for the data-source tests: its tables, entities, mappers and login user.
 */
@Configuration
@MapperScan(value = "cn.zalriza.test", annotationClass = Mapper.class)
public class DemoApp {

    /** The login user that GetUserInfoService hands out, null when logged out; tests change it and set it back. */
    private static UserBaseInfo current;

    static {
        // Every context starts with merchant 1, user 1, alice. The audit and tenant tests assert
        // exactly these values.
        login(1L, 1L, "alice");
    }

    /**
     * Builds a new object on each call, so a UserBaseInfo handed out earlier is not changed
     * afterwards.
     */
    public static void login(Long merchantId, Long userId, String userName) {
        current = new UserBaseInfo();
        current.setMerchantId(merchantId);
        current.setUserId(userId);
        current.setUserName(userName);
    }

    public static void logout() {
        current = null;
    }

    @Bean
    public GetUserInfoService getUserInfoService() {
        // The lambda reads current on every call, so login and logout take effect at once without
        // rebuilding the bean.
        return () -> current;
    }

    @Bean
    public TableInitService demoTables() {
        // Two CREATE TABLE statements in one string, separated by a semicolon, which
        // TableInitService allows.
        return () -> "CREATE TABLE demo_user (id bigint NOT NULL AUTO_INCREMENT, name varchar(64), merchant_id bigint,"
                + " create_time datetime, update_time datetime, create_user_id bigint, create_user_name varchar(64),"
                + " update_user_id bigint, update_user_name varchar(64), deleted int,"
                + " deleted_user_id bigint, deleted_user_name varchar(64), PRIMARY KEY (id));"
                + "CREATE TABLE sys_dict (id bigint NOT NULL AUTO_INCREMENT, merchant_id bigint, PRIMARY KEY (id));";
    }

    @Data
    @TableName("demo_user")
    public static class DemoUser {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String name;
        /**
         * The fill modes mark which columns an automatic filler sets on insert, on update or on
         * both. MysqlConfigurationTests asserts the resulting values, such as merchant 1 and
         * creator alice.
         */
        @TableField(fill = FieldFill.INSERT)
        private Long merchantId;
        @TableField(fill = FieldFill.INSERT)
        private LocalDateTime createTime;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private LocalDateTime updateTime;
        @TableField(fill = FieldFill.INSERT)
        private Long createUserId;
        @TableField(fill = FieldFill.INSERT)
        private String createUserName;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private Long updateUserId;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private String updateUserName;
        /**
         * Filled on insert. The tests read 0 back for a new row.
         */
        @TableField(fill = FieldFill.INSERT)
        private Integer deleted;
        /**
         * Filled only on update. The tests see the updating user here once deleted is set to 1.
         */
        @TableField(fill = FieldFill.UPDATE)
        private Long deletedUserId;
        @TableField(fill = FieldFill.UPDATE)
        private String deletedUserName;
    }

    @Mapper
    public interface DemoUserMapper extends BaseMapper<DemoUser> {
        /** Declared in mapper/DemoUserMapper.xml. */
        long countByName(String name);
    }

    /**
     * Has merchant_id like demo_user. Yet TenantTests counts rows of both merchants here, so this
     * table is left out of the tenant filter.
     */
    @Data
    @TableName("sys_dict")
    public static class SysDict {
        private Long id;
        private Long merchantId;
    }

    @Mapper
    public interface SysDictMapper extends BaseMapper<SysDict> {
    }
}
