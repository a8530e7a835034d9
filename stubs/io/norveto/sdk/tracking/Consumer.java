// Stand-in for the platform SDK: gives a handler class its own named trackers.
package io.norveto.sdk.tracking;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Consumer {
    String name();

    /** Empty means the application's own namespace. */
    String namespace() default "";

    int maxFetchSize() default 1024;

    boolean singleTracker() default false;

    boolean storePositionManually() default false;
}
