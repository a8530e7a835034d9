// Stand-in for the platform SDK: the member whose value picks the segment, so messages with the same key stay in order.
package io.norveto.sdk.publishing.routing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface RoutingKey {
}
