// Stand-in for the platform SDK: collects the facets and sortables of a typed value from its annotations.
package io.norveto.common.api.search;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.search.Facet;
import io.norveto.common.search.SearchExclude;
import io.norveto.common.search.SearchInclude;
import io.norveto.common.search.Sortable;
import io.norveto.common.serialization.JsonUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

final class DocumentIndexing {
    private DocumentIndexing() {
    }

    static List<FacetEntry> facets(Object value) {
        return entries(value, Facet.class, FacetEntry::new);
    }

    static List<SortableEntry> sortables(Object value) {
        return entries(value, Sortable.class, SortableEntry::new);
    }

    private static <E> List<E> entries(Object value, Class<? extends Annotation> marker,
                                       BiFunction<String, String, E> entry) {
        List<E> result = new ArrayList<>();
        if (value != null && isTyped(value.getClass())) {
            collect(value.getClass(), JsonUtils.reader.valueToTree(value), "", marker,
                    (name, v) -> result.add(entry.apply(name, v)), 0);
        }
        return result;
    }

    private static boolean isTyped(Class<?> type) {
        return !(Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || type.isArray()
                 || type.isPrimitive() || type.getName().startsWith("java.") || JsonNode.class.isAssignableFrom(type));
    }

    /* Walks the annotated properties of a type; an annotated object-valued property is walked with "/" between levels. */
    private static void collect(Class<?> type, JsonNode json, String prefix, Class<? extends Annotation> marker,
                                BiConsumer<String, String> sink, int depth) {
        if (json == null || !json.isObject() || depth > 10) {
            return;
        }
        boolean typeExcluded = type.isAnnotationPresent(SearchExclude.class);
        for (Map.Entry<String, AnnotatedElement> property : properties(type, marker).entrySet()) {
            AnnotatedElement element = property.getValue();
            boolean excluded = typeExcluded ? !element.isAnnotationPresent(SearchInclude.class)
                    : element.isAnnotationPresent(SearchExclude.class);
            JsonNode node = json.get(property.getKey());
            if (excluded || node == null || node.isNull()) {
                continue;
            }
            String name = prefix + property.getKey();
            Class<?> propertyType = element instanceof Field f ? f.getType() : ((Method) element).getReturnType();
            addValues(name, node, propertyType, marker, sink, depth);
        }
    }

    private static void addValues(String name, JsonNode node, Class<?> propertyType, Class<? extends Annotation> marker,
                                  BiConsumer<String, String> sink, int depth) {
        if (node.isArray()) {
            node.forEach(element -> addValues(name, element, Object.class, marker, sink, depth));
        } else if (node.isObject()) {
            if (isTyped(propertyType)) {
                collect(propertyType, node, name + "/", marker, sink, depth + 1);
            }
        } else if (!node.isNull()) {
            sink.accept(name, node.asText());
        }
    }

    private static Map<String, AnnotatedElement> properties(Class<?> type, Class<? extends Annotation> marker) {
        Map<String, AnnotatedElement> result = new java.util.LinkedHashMap<>();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.addFirst(c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(marker)) {
                    result.putIfAbsent(field.getName(), field);
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                    && method.isAnnotationPresent(marker)) {
                    result.putIfAbsent(propertyName(method.getName()), method);
                }
            }
        }
        return result;
    }

    private static String propertyName(String methodName) {
        for (String prefix : List.of("get", "is")) {
            if (methodName.length() > prefix.length() && methodName.startsWith(prefix)
                && Character.isUpperCase(methodName.charAt(prefix.length()))) {
                return Character.toLowerCase(methodName.charAt(prefix.length())) + methodName.substring(prefix.length() + 1);
            }
        }
        return methodName;
    }
}
