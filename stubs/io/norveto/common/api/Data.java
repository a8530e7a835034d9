// Stand-in for the platform SDK: a value with its type name, revision and format.
package io.norveto.common.api;

import lombok.Value;

import java.util.Arrays;
import java.util.Objects;

@Value
public class Data<T> {
    T value;
    String type;
    int revision;
    String format;

    @Override
    public boolean equals(Object o) {
        return o instanceof Data<?> other && Objects.deepEquals(value, other.value) && Objects.equals(type, other.type)
               && revision == other.revision && Objects.equals(format, other.format);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.deepHashCode(new Object[]{value}), type, revision, format);
    }
}
