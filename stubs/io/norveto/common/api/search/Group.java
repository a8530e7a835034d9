// Stand-in for the platform SDK: the values at the grouped paths of one group; equal by content.
package io.norveto.common.api.search;

import lombok.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Value
public class Group {
    Map<String, String> values;

    public static Group of(String... pathValuePairs) {
        if (pathValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Group needs path-value pairs");
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < pathValuePairs.length; i += 2) {
            values.put(pathValuePairs[i], pathValuePairs[i + 1]);
        }
        return new Group(Collections.unmodifiableMap(values));
    }

    public String get(String path) {
        return values.get(path);
    }
}
