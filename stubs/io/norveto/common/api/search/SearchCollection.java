// Stand-in for the platform SDK: a collection of documents in a namespace's document store.
package io.norveto.common.api.search;

import lombok.Value;

@Value
public class SearchCollection {
    String name;
}
