// Stand-in for the platform SDK: a request for documents by id in a collection.
package io.norveto.common.api.search;

import lombok.Value;

import java.util.Collection;
import java.util.List;

@Value
public class GetDocuments {
    Collection<String> ids;
    String collection;

    public GetDocuments(Collection<String> ids, String collection) {
        this.ids = List.copyOf(ids);
        this.collection = collection;
    }
}
