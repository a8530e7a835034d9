/*
 * Spring condition annotation that registers the annotated type only when monitoring writes are
 * enabled. Two boolean properties are checked: the global auditlog.monitoring.writes.enabled
 * property and the property named by value. Both default to true.
 */
package io.norveto.auditlog.runtime;

import io.norveto.sdk.configuration.ApplicationProperties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ConditionalOnMonitoringWrites.Enabled.class)
public @interface ConditionalOnMonitoringWrites {

    /**
     * Name of the property that switches this particular bean on or off.
     */
    String value();

    class Enabled implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Map<String, Object> attributes = metadata.getAnnotationAttributes(
                    ConditionalOnMonitoringWrites.class.getName());
            // Both properties default to true, so the bean is skipped only when one of them
            // resolves to false.
            return ApplicationProperties.getBooleanProperty("auditlog.monitoring.writes.enabled", true)
                    && ApplicationProperties.getBooleanProperty((String) attributes.get("value"), true);
        }
    }
}
