// Stand-in for the platform SDK: a sortable property (path and value) of a stored document.
package io.norveto.common.api.search;

import lombok.Value;

@Value
public class SortableEntry {
    String name;
    String value;
}
