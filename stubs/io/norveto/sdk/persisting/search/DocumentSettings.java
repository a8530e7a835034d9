// Stand-in for the platform SDK: reads a type's collection, time paths and id from Searchable, Aggregate and EntityId.
package io.norveto.sdk.persisting.search;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.DocumentPaths;
import io.norveto.sdk.modeling.Aggregate;
import io.norveto.sdk.modeling.EntityId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.function.Function;

public final class DocumentSettings {
    private DocumentSettings() {
    }

    public static String collection(Class<?> type) {
        String collection = setting(type, Searchable::collection, Aggregate::collection);
        return collection == null ? type.getSimpleName() : collection;
    }

    public static String timestampPath(Class<?> type) {
        return setting(type, Searchable::timestampPath, Aggregate::timestampPath);
    }

    public static String endPath(Class<?> type) {
        return setting(type, Searchable::endPath, Aggregate::endPath);
    }

    /** The Searchable value, else the Aggregate value; null when neither annotation gives a non-empty one. */
    private static String setting(Class<?> type, Function<Searchable, String> searchable,
                                  Function<Aggregate, String> aggregate) {
        Searchable s = type.getAnnotation(Searchable.class);
        if (s != null && !searchable.apply(s).isEmpty()) {
            return searchable.apply(s);
        }
        Aggregate a = type.getAnnotation(Aggregate.class);
        return a == null || aggregate.apply(a).isEmpty() ? null : aggregate.apply(a);
    }

    /** The first instant at the path: an ISO string or epoch milliseconds. */
    public static Instant instantAt(JsonNode document, String path) {
        if (path == null) {
            return null;
        }
        List<JsonNode> values = DocumentPaths.values(document, path);
        if (values.isEmpty()) {
            return null;
        }
        JsonNode value = values.getFirst();
        if (value.isNumber()) {
            return Instant.ofEpochMilli(value.longValue());
        }
        try {
            return Instant.parse(value.asText());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The value of the EntityId field or accessor, as its scalar form; null when there is none. */
    public static String entityId(Object value) {
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(EntityId.class)) {
                        field.setAccessible(true);
                        return DocumentPaths.scalar(field.get(value));
                    }
                }
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(EntityId.class) && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        return DocumentPaths.scalar(method.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the id of " + value.getClass().getName(), e);
            }
        }
        return null;
    }
}
