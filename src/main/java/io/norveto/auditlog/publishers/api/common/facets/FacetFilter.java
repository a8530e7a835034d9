/*
 * Holds a facet name with its filter values; the varargs constructor collects loose values into a
 * list.
 */
package io.norveto.auditlog.publishers.api.common.facets;

import java.util.Arrays;
import java.util.List;

public record FacetFilter(String facetName, List<Object> values) {
    public FacetFilter(String facetName, Object... values) {
        this(facetName, Arrays.stream(values).toList());
    }
}
