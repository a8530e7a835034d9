// Stand-in for the platform SDK: marks a package whose types (and those of its sub-packages) resolve by simple name.
package io.norveto.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface RegisterType {
}
