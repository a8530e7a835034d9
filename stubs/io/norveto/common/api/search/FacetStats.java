// Stand-in for the platform SDK: how many documents carry a facet value.
package io.norveto.common.api.search;

import lombok.Value;

@Value
public class FacetStats {
    String name;
    String value;
    int count;
}
