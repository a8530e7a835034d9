package io.norveto.auditlog.authentication;

import io.norveto.sdk.tracking.handling.authentication.RequiresAnyRole;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that a handler requires the executing user to have at least one of the listed roles.
 * <p>
 * Can be applied at the method, class, or package level.
 * </p>
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@RequiresAnyRole
public @interface RequiresRole {
    /**
     * The set of roles, at least one of which the user is required to have to get invoked.
     * <p>
     * An empty value means that no required roles are specified and any authenticated user can be invoked.
     *
     * @return an array of role names
     */
    Role[] value();
}
