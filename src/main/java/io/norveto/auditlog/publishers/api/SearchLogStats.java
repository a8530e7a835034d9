/*
 * Describes a statistics query over audit log messages of the given types, optionally narrowed by
 * a term and filters, whose results are bucketed and aggregated; the LogRequest type argument ties
 * it to a SearchLogStatsResponse. Only the annotated components are required, and the others may
 * be null.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.auditlog.publishers.api.common.LogRequest;
import io.norveto.auditlog.publishers.api.common.SortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.common.MessageType;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record SearchLogStats(@NotNull @NotEmpty List<MessageType> messageTypes,
                             String term,
                             List<FacetFilter> facetFilters,
                             List<SortableFilter<?>> sortableFilters,
                             @NotNull String bucketMode,
                             @NotNull String groupBy,
                             List<String> splitByFields,
                             String interval,
                             Double histogramInterval,
                             Integer size,
                             @NotNull String aggregation,
                             String valuePath,
                             Double percentile,
                             boolean forceFlush)
        implements FlushableSearchQuery, LogRequest<SearchLogStatsResponse> {

    /**
     * Because these accessors are written out, the compiler does not carry the components'
     * constraint annotations onto them, so each accessor repeats its component's annotations.
     */
    @Override
    public @NotNull @NotEmpty List<MessageType> messageTypes() {
        return messageTypes;
    }

    @Override
    public @NotNull String bucketMode() {
        return bucketMode;
    }

    @Override
    public @NotNull String groupBy() {
        return groupBy;
    }

    @Override
    public @NotNull String aggregation() {
        return aggregation;
    }
}
