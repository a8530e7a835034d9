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

public final class DocumentSettings {
    private DocumentSettings() {
    }

    public static String collection(Class<?> type) {
        Searchable searchable = type.getAnnotation(Searchable.class);
        if (searchable != null && !searchable.collection().isEmpty()) {
            return searchable.collection();
        }
        Aggregate aggregate = type.getAnnotation(Aggregate.class);
        if (aggregate != null && !aggregate.collection().isEmpty()) {
            return aggregate.collection();
        }
        return type.getSimpleName();
    }

    public static String timestampPath(Class<?> type) {
        Searchable searchable = type.getAnnotation(Searchable.class);
        if (searchable != null && !searchable.timestampPath().isEmpty()) {
            return searchable.timestampPath();
        }
        Aggregate aggregate = type.getAnnotation(Aggregate.class);
        return aggregate == null || aggregate.timestampPath().isEmpty() ? null : aggregate.timestampPath();
    }

    public static String endPath(Class<?> type) {
        Searchable searchable = type.getAnnotation(Searchable.class);
        if (searchable != null && !searchable.endPath().isEmpty()) {
            return searchable.endPath();
        }
        Aggregate aggregate = type.getAnnotation(Aggregate.class);
        return aggregate == null || aggregate.endPath().isEmpty() ? null : aggregate.endPath();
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
