// Stand-in for the platform SDK: whole-value equality at the paths (any value if none); strict is case-sensitive.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import lombok.Value;

import java.util.List;

@Value
public class MatchConstraint implements Constraint {
    String match;
    boolean strict;
    List<String> paths;

    public static MatchConstraint match(Object value, String... paths) {
        return match(value, false, paths);
    }

    public static MatchConstraint match(Object value, boolean strict, String... paths) {
        return new MatchConstraint(DocumentPaths.scalar(value), strict, List.of(paths));
    }

    @Override
    public boolean matches(JsonNode document) {
        return match != null && DocumentPaths.texts(document, paths.toArray(String[]::new)).stream()
                .anyMatch(v -> strict ? v.equals(match) : v.equalsIgnoreCase(match));
    }
}
