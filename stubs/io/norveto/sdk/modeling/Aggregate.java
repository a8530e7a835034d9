// Stand-in for the platform SDK: how an aggregate type is stored (searchable document, collection, time paths, events).
package io.norveto.sdk.modeling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aggregate {
    boolean eventSourced() default true;

    boolean cached() default true;

    boolean searchable() default false;

    String collection() default "";

    String timestampPath() default "";

    String endPath() default "";

    EventPublication eventPublication() default EventPublication.ALWAYS;
}
