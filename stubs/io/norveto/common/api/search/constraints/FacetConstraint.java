// Stand-in for the platform SDK: exact match of the value at a facet path with the JSON scalar form of a value.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import lombok.Value;

@Value
public class FacetConstraint implements Constraint {
    String facet;
    String value;

    public static FacetConstraint matchFacet(String facet, Object value) {
        return new FacetConstraint(facet, DocumentPaths.scalar(value));
    }

    @Override
    public boolean matches(JsonNode document) {
        return value != null && DocumentPaths.texts(document, facet).stream()
                .anyMatch(v -> v.equals(value) || DocumentPaths.compare(v, value) == 0);
    }
}
