/*
 * Response pairing a cluster id and namespace with the collections; a null list becomes empty, and
 * any list is copied unmodifiably.
 */
package io.norveto.auditlog.searchcollections.api;

import io.norveto.common.api.search.SearchCollection;

import java.util.List;

public record SearchCollectionsResponse(String clusterId, String namespace, List<SearchCollection> collections) {
    public SearchCollectionsResponse {
        collections = collections == null ? List.of() : List.copyOf(collections);
    }
}
