// Stand-in for the platform SDK: marks a check that runs before a command is applied and may reject it.
package io.norveto.sdk.modeling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AssertLegal {
}
