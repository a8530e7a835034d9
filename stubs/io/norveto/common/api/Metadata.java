// Stand-in for the platform SDK: immutable message metadata; values are strings, JSON form is a flat object.
package io.norveto.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import io.norveto.common.serialization.JsonUtils;
import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

@EqualsAndHashCode
public final class Metadata {
    private static final Metadata EMPTY = new Metadata(Map.of());

    private final Map<String, String> entries;

    private Metadata(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public static Metadata empty() {
        return EMPTY;
    }

    public static Metadata of(Object... keyValues) {
        return EMPTY.with(keyValues);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static Metadata of(Map<String, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> result.put(k, asString(v)));
        }
        return new Metadata(result);
    }

    public Metadata with(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Metadata needs key-value pairs");
        }
        Map<String, String> result = new LinkedHashMap<>(entries);
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put(String.valueOf(keyValues[i]), asString(keyValues[i + 1]));
        }
        return new Metadata(result);
    }

    public Metadata without(String key) {
        if (!entries.containsKey(key)) {
            return this;
        }
        Map<String, String> result = new LinkedHashMap<>(entries);
        result.remove(key);
        return new Metadata(result);
    }

    public String get(String key) {
        return entries.get(key);
    }

    public Optional<String> getOptionally(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    public <T> Optional<T> getOptionally(String key, Class<T> type) {
        String value = entries.get(key);
        if (value == null) {
            return Optional.empty();
        }
        if (type == String.class) {
            return Optional.of(type.cast(value));
        }
        return Optional.ofNullable(JsonUtils.convertValue(value, type));
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    @JsonValue
    public Map<String, String> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    private static String asString(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JsonUtils.asJson(value);
    }
}
