// Stand-in for the platform SDK: marks a method that handles DOCUMENT messages of one collection.
package io.norveto.sdk.tracking.handling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandleDocument {
    /** The collection, which is the topic of the DOCUMENT log that is read. */
    String value();
}
