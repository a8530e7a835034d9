// Stand-in for the platform SDK: handlers that run in the publishing thread instead of a tracker.
package io.norveto.sdk.tracking.handling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LocalHandler {
    /** Publishes a HandleMessageEvent on the METRICS log for every invocation. */
    boolean logMetrics() default false;
}
