// Stand-in for the platform SDK: free text; every whitespace-separated term occurs, case-insensitively, in some value.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import lombok.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Value
public class QueryConstraint implements Constraint {
    String query;
    List<String> paths;

    public static QueryConstraint query(String query, String... paths) {
        return new QueryConstraint(query, List.of(paths));
    }

    @Override
    public boolean matches(JsonNode document) {
        List<String> terms = Arrays.stream(query == null ? new String[0] : query.trim().split("\\s+"))
                .filter(t -> !t.isEmpty()).map(t -> t.toLowerCase(Locale.ROOT)).toList();
        List<String> values = DocumentPaths.texts(document, paths.toArray(String[]::new)).stream()
                .map(v -> v.toLowerCase(Locale.ROOT)).toList();
        return terms.stream().allMatch(term -> values.stream().anyMatch(v -> v.contains(term)));
    }
}
