/*
 * Spring condition that registers a class or bean method only when the named property resolves to
 * a non-blank value. The nested condition reads the annotation's name and looks it up in the
 * environment.
 */
package cn.zalriza.common.annotation;

import cn.hutool.core.util.StrUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 配置项存在且不为空白时才注册
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnNotEmptyProperty.OnNotEmptyPropertyCondition.class)
public @interface ConditionalOnNotEmptyProperty {

    /**
     * 配置项名称
     */
    String name();

    class OnNotEmptyPropertyCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Reads name from the element being evaluated. name has no default, so every use must
            // supply it.
            String name = (String) metadata.getAnnotationAttributes(ConditionalOnNotEmptyProperty.class.getName()).get("name");
            // A missing property gives null and a value of only spaces counts as blank, so both
            // skip registration.
            return StrUtil.isNotBlank(context.getEnvironment().getProperty(name));
        }
    }
}
