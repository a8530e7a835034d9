// Stand-in for the platform SDK: one handler method found on a class, with what the dispatcher needs to know about it.
package io.norveto.sdk.tracking.handling;

import io.norveto.common.MessageType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import lombok.Value;

@Value
public class HandlerMethod {
    /** The most specific implementation, invoked on the target (virtual dispatch). */
    Method method;
    MessageType messageType;
    /** The collection of a document handler, else null. */
    String topic;
    /** For web handlers: the HTTP method and the paths of the method annotation. */
    String httpMethod;
    List<String> paths;
    /** The payload parameter of a handler on another object; -1 when every parameter is injected. */
    int payloadParameter;
    boolean local;
    boolean logMetrics;
    /** Annotations of the method, including those declared only on methods it overrides. */
    List<Annotation> annotations;

    public Class<?> getPayloadType() {
        return payloadParameter < 0 ? null : method.getParameterTypes()[payloadParameter];
    }

    public String getName() {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }

    public boolean canHandle(Class<?> payloadClass) {
        Class<?> payloadType = getPayloadType();
        return payloadType != null && payloadClass != null && payloadType.isAssignableFrom(payloadClass);
    }
}
