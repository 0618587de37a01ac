/*
 * Fills audit, tenant and soft-delete properties on entities as MyBatis-Plus inserts and updates
 * them. Both insertFill and updateFill ask GetUserInfoService for the current login user and pass
 * each candidate value to fillValIfNullByName. That method writes a value only when the entity has
 * a setter for the property and the value's type fits the getter type. Every call passes isCover
 * as true, so values already on the entity are replaced rather than kept.
 */
package cn.zalriza.data.mysql.config;

import cn.hutool.core.util.StrUtil;
import cn.zalriza.common.enums.YesOrNoEnum;
import cn.zalriza.data.mysql.dto.UserBaseInfo;
import cn.zalriza.data.mysql.service.GetUserInfoService;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.nio.charset.Charset;
import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;

/**
 * 服务描述：MybatisPlus 自动填充字段处理
 */
public class MybatisMetaObjectHandler implements MetaObjectHandler {

    private static final Logger log = LoggerFactory.getLogger(MybatisMetaObjectHandler.class);

    // 如果项目没有实现GetUserInfoService接口此处就用不了
    @Autowired(required = false)
    private GetUserInfoService getUserInfoService;

    @Override
    public void insertFill(MetaObject metaObject) {
        // The login user is read for every insert. With no user available, the fields taken from
        // it keep what the caller set and the others are still filled.
        UserBaseInfo loginUser = getUserInfoService.getLoginNkUserInfo();
        if (loginUser != null) {
            this.fillValIfNullByName("merchantId", loginUser.getMerchantId(), metaObject, true);
        }
        this.fillValIfNullByName("createTime", LocalDateTime.now(), metaObject, true);
        this.fillValIfNullByName("updateTime", LocalDateTime.now(), metaObject, true);
        if (loginUser != null) {
            this.fillValIfNullByName("createUserId", loginUser.getUserId(), metaObject, true);
            this.fillValIfNullByName("createUserName", loginUser.getUserName(), metaObject, true);
            this.fillValIfNullByName("updateUserId", loginUser.getUserId(), metaObject, true);
            this.fillValIfNullByName("updateUserName", loginUser.getUserName(), metaObject, true);
        }
        // New rows start with the NO code in deleted, which is the value updateFill later compares
        // against YES.
        this.fillValIfNullByName("deleted", YesOrNoEnum.NO.getCode(), metaObject, true);

    }

    @Override
    public void updateFill(MetaObject metaObject) {
        UserBaseInfo loginUser = getUserInfoService.getLoginNkUserInfo();
        // The deleted value picks the branch: an update that sets it to the YES code is handled as
        // a soft delete and records the deleter, while any other value, null included, records the
        // update time and the updater.
        Integer deleted = (Integer) metaObject.getValue("deleted");
        if (YesOrNoEnum.YES.getCode().equals(deleted)) {
            // Writes back the same YES code; what this branch adds is the deleter fields below.
            this.fillValIfNullByName("deleted", YesOrNoEnum.YES.getCode(), metaObject, true);
            if (loginUser != null) {
                this.fillValIfNullByName("deletedUserId", loginUser.getUserId(), metaObject, true);
                this.fillValIfNullByName("deletedUserName", loginUser.getUserName(), metaObject, true);
            }
        } else {
            this.fillValIfNullByName("updateTime", LocalDateTime.now(), metaObject, true);
            if (loginUser != null) {
                this.fillValIfNullByName("updateUserId", loginUser.getUserId(), metaObject, true);
                this.fillValIfNullByName("updateUserName", loginUser.getUserName(), metaObject, true);
            }
        }
    }

    /**
     * 给实体有字段填入默认数据
     *
     * @param fieldName 字段名
     * @param fieldVal 字段值
     * @param metaObject metaObject
     * @param isCover 是否覆盖原始值
     */
    private void fillValIfNullByName(String fieldName, Object fieldVal, MetaObject metaObject, boolean isCover) {
        // 如果字段为空(即他没有对应的setXxx方法会异常)
        if (!metaObject.hasSetter(fieldName)) {
            return;
        }

        // 如果用户有手动设置的值
        Object userSetValue = metaObject.getValue(fieldName);
        // The current value is turned into a string so that null, empty and whitespace-only values
        // all count as unset for the blank check.
        String setValueStr = StrUtil.str(userSetValue, Charset.defaultCharset());
        // With isCover true this never returns, so the fill goes ahead whatever the entity already
        // holds.
        if (StrUtil.isNotBlank(setValueStr) && !isCover) {
            return;
        }

        // 判断实体属性字段(fieldName)的类型与 fieldVal(实际值类型)是否匹配

        // 获得实体字段的类型
        Class<?> getterType = metaObject.getGetterType(fieldName);
        // A type mismatch skips the write silently, for example LocalDateTime.now() into a
        // java.util.Date field; a null fieldVal passes for any non-primitive field, so a login
        // user with a null merchantId sets merchantId to null.
        if (ClassUtils.isAssignableValue(getterType, fieldVal)) {
            metaObject.setValue(fieldName, fieldVal);
        }
    }

}
