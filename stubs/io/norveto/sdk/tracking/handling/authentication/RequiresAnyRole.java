// Stand-in for the platform SDK: meta-annotation for annotations whose value() lists the roles a handler needs.
package io.norveto.sdk.tracking.handling.authentication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface RequiresAnyRole {
}
