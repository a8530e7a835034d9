/*
 * Search request over the log for one or more message types, with an optional free-text term,
 * facet and sortable filters, pagination and a cursor message index. The accessor of the
 * forceFlush component implements FlushableSearchQuery's method and overrides its false default.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.auditlog.publishers.api.common.LogRequest;
import io.norveto.auditlog.publishers.api.common.SortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.auditlog.publishers.api.common.facets.Pagination;
import io.norveto.common.MessageType;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record SearchLog(@NotNull @NotEmpty List<MessageType> messageTypes,
                        String term,
                        List<FacetFilter> facetFilters,
                        Pagination pagination,
                        List<SortableFilter<?>> sortableFilters,
                        String cursorMessageIndex,
                        boolean forceFlush) implements FlushableSearchQuery, LogRequest<SearchLogResponse> {

    /**
     * These convenience constructors search with no term, filters, pagination or cursor, and all
     * of them set forceFlush to true.
     */
    public SearchLog(MessageType messageType) {
        this(List.of(messageType));
    }

    public SearchLog(List<MessageType> messageTypes) {
        this(messageTypes, null, List.of(), null, List.of(), null, true);
    }

    public SearchLog(MessageType messageType, String term) {
        this(List.of(messageType), term, List.of(), null, List.of(), null, true);
    }
}
