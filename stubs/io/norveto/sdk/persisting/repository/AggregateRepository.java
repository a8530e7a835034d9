// Stand-in for the platform SDK: loads aggregates from, and stores them as, documents of a namespace's store.
package io.norveto.sdk.persisting.repository;

import io.norveto.common.api.Metadata;
import io.norveto.sdk.modeling.Aggregate;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.modeling.Entity;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.modeling.Id;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.InterceptApply;
import io.norveto.sdk.persisting.search.DocumentSettings;
import io.norveto.sdk.persisting.search.DocumentStore;
import io.norveto.common.Guarantee;
import lombok.SneakyThrows;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * assertAndApply runs, on the payload's class: InterceptApply (again on whatever it returns, until a method
 * returns its own payload or none can run), then every AssertLegal, then Apply, whose null result deletes the
 * aggregate. A parameter of the aggregate's type without a Nullable annotation means the method runs only when
 * the aggregate exists; a Nullable one receives null for a missing aggregate; a Metadata parameter receives the
 * command's metadata. The new state is stored straight away in the aggregate's collection under the functional id.
 * The payload is published unless the publication (Apply's, else the aggregate's) is NEVER, or IF_MODIFIED and
 * the state did not change.
 */
public class AggregateRepository {
    private static final int MAX_INTERCEPTS = 100;

    private final DocumentStore store;
    private final BiConsumer<Object, Metadata> eventPublisher;
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    public AggregateRepository(DocumentStore store, BiConsumer<Object, Metadata> eventPublisher) {
        this.store = store;
        this.eventPublisher = eventPublisher;
    }

    public <T> Entity<T> load(Id<T> id) {
        Class<T> type = id.getType();
        String collection = DocumentSettings.collection(type);
        T state = store.getDocument(id.getFunctionalId(), collection, type).orElse(null);
        return new StoredEntity<>(id, type, collection, state);
    }

    private class StoredEntity<T> implements Entity<T> {
        private final Id<T> id;
        private final Class<T> type;
        private final String collection;
        private T state;

        StoredEntity(Id<T> id, Class<T> type, String collection, T state) {
            this.id = id;
            this.type = type;
            this.collection = collection;
            this.state = state;
        }

        @Override
        public T get() {
            return state;
        }

        @Override
        public Entity<T> assertAndApply(Object payload, Metadata metadata) {
            Metadata meta = metadata == null ? Metadata.empty() : metadata;
            synchronized (locks.computeIfAbsent(collection + "/" + id.getFunctionalId(), k -> new Object())) {
                Object command = intercept(payload, meta);
                if (command == null) {
                    return this;
                }
                for (Method check : annotatedMethods(command.getClass(), AssertLegal.class)) {
                    Object[] arguments = arguments(check, meta);
                    if (arguments != null) {
                        invoke(check, command, arguments);
                    }
                }
                Method apply = applyMethod(command.getClass());
                if (apply == null) {
                    return this;
                }
                T previous = state;
                T next = type.cast(invoke(apply, command, arguments(apply, meta)));
                store(next);
                state = next;
                if (publish(apply, previous, next)) {
                    eventPublisher.accept(command, meta);
                }
                return this;
            }
        }

        @Override
        public Entity<T> commit() {
            return this;
        }

        private Object intercept(Object payload, Metadata metadata) {
            Object command = payload;
            for (int round = 0; round < MAX_INTERCEPTS; round++) {
                Object result = command;
                boolean ran = false;
                for (Method method : annotatedMethods(command.getClass(), InterceptApply.class)) {
                    Object[] arguments = arguments(method, metadata);
                    if (arguments != null) {
                        result = invoke(method, command, arguments);
                        ran = true;
                        break;
                    }
                }
                if (!ran || result == command || result == null || result.equals(command)) {
                    return result;
                }
                command = result;
            }
            throw new IllegalStateException("InterceptApply does not settle for " + payload.getClass().getName());
        }

        /* The Apply method that can run; with an existing aggregate one that takes it comes first. */
        private Method applyMethod(Class<?> commandType) {
            List<Method> candidates = new ArrayList<>(annotatedMethods(commandType, Apply.class));
            candidates.sort(Comparator.comparing(m -> state != null && takesEntity(m) ? 0 : 1));
            return candidates.stream().filter(m -> arguments(m, Metadata.empty()) != null).findFirst().orElse(null);
        }

        private boolean takesEntity(Method method) {
            return Arrays.stream(method.getParameterTypes()).anyMatch(p -> p.isAssignableFrom(type));
        }

        /** The arguments for the method, or null when it cannot run on the current state. */
        private Object[] arguments(Method method, Metadata metadata) {
            Parameter[] parameters = method.getParameters();
            Object[] result = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Class<?> parameterType = parameters[i].getType();
                if (parameterType == Metadata.class) {
                    result[i] = metadata;
                } else if (parameterType.isAssignableFrom(type)) {
                    if (state == null && !isNullable(parameters[i])) {
                        return null;
                    }
                    result[i] = state;
                } else {
                    return null;
                }
            }
            return result;
        }

        private boolean publish(Method apply, T previous, T next) {
            EventPublication publication = apply.getAnnotation(Apply.class).eventPublication();
            if (publication == EventPublication.DEFAULT) {
                Aggregate aggregate = type.getAnnotation(Aggregate.class);
                publication = aggregate == null ? EventPublication.ALWAYS : aggregate.eventPublication();
            }
            return switch (publication) {
                case NEVER -> false;
                case IF_MODIFIED -> !Objects.equals(previous, next);
                default -> true;
            };
        }

        private void store(T next) {
            if (next == null) {
                if (state != null) {
                    store.deleteDocument(id.getFunctionalId(), collection, Guarantee.STORED).join();
                }
                return;
            }
            store.prepareIndex(next).collection(collection).id(id.getFunctionalId()).indexAndWait();
        }
    }

    private static boolean isNullable(Parameter parameter) {
        return Arrays.stream(parameter.getAnnotations()).anyMatch(AggregateRepository::isNullable)
               || Arrays.stream(parameter.getAnnotatedType().getAnnotations()).anyMatch(AggregateRepository::isNullable);
    }

    private static boolean isNullable(Annotation annotation) {
        return annotation.annotationType().getSimpleName().equals("Nullable");
    }

    /** Annotated methods of the type, its superclasses and interfaces (defaults included), once per signature. */
    private static List<Method> annotatedMethods(Class<?> type, Class<? extends Annotation> annotation) {
        Map<String, Method> result = new LinkedHashMap<>();
        collectMethods(type, annotation, result);
        return new ArrayList<>(result.values());
    }

    private static void collectMethods(Class<?> type, Class<? extends Annotation> annotation, Map<String, Method> result) {
        if (type == null || type == Object.class) {
            return;
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation) && !method.isBridge() && !method.isSynthetic()) {
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!result.containsKey(signature)) {
                    method.setAccessible(true);
                    result.put(signature, method);
                }
            }
        }
        collectMethods(type.getSuperclass(), annotation, result);
        for (Class<?> implemented : type.getInterfaces()) {
            collectMethods(implemented, annotation, result);
        }
    }

    @SneakyThrows
    private static Object invoke(Method method, Object target, Object[] arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
