// Stand-in for the platform SDK: the collection and time paths of a type stored as a searchable document.
package io.norveto.sdk.persisting.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Searchable {
    String collection() default "";

    String timestampPath() default "";

    String endPath() default "";
}
