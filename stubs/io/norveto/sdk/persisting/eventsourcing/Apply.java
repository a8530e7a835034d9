// Stand-in for the platform SDK: marks the method of a command that computes the aggregate's new state.
package io.norveto.sdk.persisting.eventsourcing;

import io.norveto.sdk.modeling.EventPublication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Apply {
    EventPublication eventPublication() default EventPublication.DEFAULT;
}
