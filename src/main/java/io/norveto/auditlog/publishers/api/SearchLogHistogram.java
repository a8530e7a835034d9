/*
 * Histogram request that counts log entries of one message type per time interval and can be
 * narrowed by a term and by filters. Its forceFlush component supplies the flag that
 * FlushableSearchQuery asks for.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.auditlog.publishers.api.common.LogRequest;
import io.norveto.auditlog.publishers.api.common.SortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.common.MessageType;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record SearchLogHistogram(@NotNull MessageType messageType,
                                 String term,
                                 List<FacetFilter> facetFilters,
                                 List<SortableFilter<?>> sortableFilters,
                                 String interval,
                                 boolean forceFlush) implements FlushableSearchQuery,
        LogRequest<SearchLogHistogramResponse> {

    /**
     * Shorthand with no term or filters and with forceFlush set to true.
     */
    public SearchLogHistogram(MessageType messageType, String interval) {
        this(messageType, null, List.of(), List.of(), interval, true);
    }
}
