// Stand-in for the platform SDK: handles HTTP POST requests on the given paths below the class's @Path ("/**" matches any sub-path).
package io.norveto.sdk.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandlePost {
    String[] value();
}
