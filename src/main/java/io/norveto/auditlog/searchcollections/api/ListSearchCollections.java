/*
 * Query that lists the search collections visible in the target namespace and echoes back the
 * optional cluster id it was given.
 */
package io.norveto.auditlog.searchcollections.api;

import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

public record ListSearchCollections(String clusterId) implements Request<SearchCollectionsResponse> {
    public ListSearchCollections() {
        this(null);
    }

    @HandleQuery
    SearchCollectionsResponse handle() {
        return new SearchCollectionsResponse(clusterId, SearchCollectionQuerySupport.targetNamespace(),
                SearchCollectionQuerySupport.listCollections());
    }
}
