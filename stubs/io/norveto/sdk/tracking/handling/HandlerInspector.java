// Stand-in for the platform SDK: finds handler methods on a class, including annotations declared only on overridden methods.
package io.norveto.sdk.tracking.handling;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.handling.authentication.User;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandleOptions;
import io.norveto.sdk.web.HandlePost;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HandlerInspector {
    private static final Map<Class<?>, List<HandlerMethod>> cache = new ConcurrentHashMap<>();

    private HandlerInspector() {
    }

    public static List<HandlerMethod> getHandlers(Class<?> type) {
        return cache.computeIfAbsent(type, HandlerInspector::inspect);
    }

    public static boolean hasHandlers(Class<?> type) {
        return !getHandlers(type).isEmpty();
    }

    /** Parameters that are injected rather than taken from the payload. */
    public static boolean isInjectable(Class<?> parameterType) {
        return parameterType == Metadata.class || parameterType == DeserializingMessage.class
               || User.class.isAssignableFrom(parameterType);
    }

    /** The class, its superclasses, then every interface they implement (breadth first). */
    public static List<Class<?>> hierarchy(Class<?> type) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            result.add(c);
        }
        List<Class<?>> queue = new ArrayList<>(result);
        for (int i = 0; i < queue.size(); i++) {
            for (Class<?> parent : queue.get(i).getInterfaces()) {
                if (result.add(parent)) {
                    queue.add(parent);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The annotation on the class, its superclasses or any of their interfaces. */
    public static <A extends Annotation> Optional<A> findTypeAnnotation(Class<?> type, Class<A> annotationType) {
        return hierarchy(type).stream().map(c -> c.getAnnotation(annotationType)).filter(a -> a != null).findFirst();
    }

    private static List<HandlerMethod> inspect(Class<?> type) {
        Map<String, List<Method>> bySignature = new LinkedHashMap<>();
        for (Class<?> c : hierarchy(type)) {
            for (Method method : c.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isSynthetic() || method.isBridge()) {
                    continue;
                }
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                bySignature.computeIfAbsent(key, k -> new ArrayList<>()).add(method);
            }
        }
        LocalHandler typeLocal = findTypeAnnotation(type, LocalHandler.class).orElse(null);
        List<HandlerMethod> result = new ArrayList<>();
        for (List<Method> overrides : bySignature.values()) {
            Map<Class<? extends Annotation>, Annotation> annotations = new LinkedHashMap<>();
            overrides.forEach(m -> Arrays.stream(m.getAnnotations()).forEach(a -> annotations.putIfAbsent(a.annotationType(), a)));
            Method invocable = overrides.stream().filter(m -> !Modifier.isAbstract(m.getModifiers())).findFirst()
                    .orElse(overrides.getFirst());
            HandlerMethod handler = toHandler(invocable, annotations, typeLocal);
            if (handler != null) {
                invocable.setAccessible(true);
                result.add(handler);
            }
        }
        return List.copyOf(result);
    }

    private static HandlerMethod toHandler(Method method, Map<Class<? extends Annotation>, Annotation> annotations,
                                           LocalHandler typeLocal) {
        MessageType messageType;
        String topic = null;
        String httpMethod = null;
        List<String> paths = List.of();
        if (annotations.containsKey(HandleCommand.class)) {
            messageType = MessageType.COMMAND;
        } else if (annotations.containsKey(HandleQuery.class)) {
            messageType = MessageType.QUERY;
        } else if (annotations.get(HandleDocument.class) instanceof HandleDocument document) {
            messageType = MessageType.DOCUMENT;
            topic = document.value();
        } else if (annotations.containsKey(HandleMetrics.class)) {
            messageType = MessageType.METRICS;
        } else if (annotations.get(HandleGet.class) instanceof HandleGet get) {
            messageType = MessageType.WEBREQUEST;
            httpMethod = "GET";
            paths = List.of(get.value());
        } else if (annotations.get(HandlePost.class) instanceof HandlePost post) {
            messageType = MessageType.WEBREQUEST;
            httpMethod = "POST";
            paths = List.of(post.value());
        } else if (annotations.get(HandleOptions.class) instanceof HandleOptions options) {
            messageType = MessageType.WEBREQUEST;
            httpMethod = "OPTIONS";
            paths = List.of(options.value());
        } else {
            return null;
        }
        int payloadParameter = -1;
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            if (!isInjectable(parameterTypes[i])) {
                payloadParameter = i;
                break;
            }
        }
        LocalHandler local = annotations.get(LocalHandler.class) instanceof LocalHandler l ? l : typeLocal;
        return new HandlerMethod(method, messageType, topic, httpMethod, paths, payloadParameter, local != null,
                                 local != null && local.logMetrics(), List.copyOf(annotations.values()));
    }
}
