// Stand-in for the platform SDK: a facet (path and value) of a stored document.
package io.norveto.common.api.search;

import lombok.Value;

@Value
public class FacetEntry {
    String name;
    String value;
}
