// Stand-in for the platform SDK: a value at the path within [min, maxExclusive); a null bound is open.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import lombok.Value;

@Value
public class BetweenConstraint implements Constraint {
    String min;
    String maxExclusive;
    String path;

    public static BetweenConstraint between(Object min, Object maxExclusive, String path) {
        return new BetweenConstraint(DocumentPaths.scalar(min), DocumentPaths.scalar(maxExclusive), path);
    }

    @Override
    public boolean matches(JsonNode document) {
        return DocumentPaths.texts(document, path).stream().anyMatch(value ->
                (min == null || DocumentPaths.compare(value, min) >= 0)
                && (maxExclusive == null || DocumentPaths.compare(value, maxExclusive) < 0));
    }
}
