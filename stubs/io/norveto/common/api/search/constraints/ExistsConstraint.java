// Stand-in for the platform SDK: matches when any of the paths holds a non-null value.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import lombok.Value;

import java.util.List;

@Value
public class ExistsConstraint implements Constraint {
    List<String> paths;

    public static ExistsConstraint exists(String... paths) {
        return new ExistsConstraint(List.of(paths));
    }

    @Override
    public boolean matches(JsonNode document) {
        return paths.stream().anyMatch(path -> !DocumentPaths.values(document, path).isEmpty());
    }
}
