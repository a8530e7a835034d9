// Stand-in for the platform SDK: a payload whose own handlers run on a tracker of this application, not locally.
package io.norveto.sdk.tracking;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrackSelf {
}
