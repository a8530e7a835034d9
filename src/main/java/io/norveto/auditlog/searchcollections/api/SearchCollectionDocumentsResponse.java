/*
 * Page of search collection documents with a hasMore flag and an optional total count.
 */
package io.norveto.auditlog.searchcollections.api;

import java.util.List;

public record SearchCollectionDocumentsResponse(List<SearchCollectionDocument> documents, Long totalCount,
                                                boolean hasMore, int page, int pageSize) {
    public SearchCollectionDocumentsResponse(List<SearchCollectionDocument> documents,
                                             long totalCount, int page, int pageSize) {
        // hasMore is derived from the total. Example: page 1, size 20, total 45 gives 40 < 45, so
        // hasMore is true; with a total of 40 it is false.
        this(documents, totalCount, (long) (page + 1) * pageSize < totalCount, page, pageSize);
    }

    public SearchCollectionDocumentsResponse(List<SearchCollectionDocument> documents,
                                             boolean hasMore, int page, int pageSize) {
        // Used when the total is unknown: totalCount is null and the caller supplies hasMore.
        this(documents, null, hasMore, page, pageSize);
    }
}
