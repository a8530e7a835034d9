/*
 * Describes a terms query over audit log messages of the given types, optionally narrowed by a
 * term and filters and grouped by one field; the LogRequest type argument ties it to a
 * SearchLogTermsResponse.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.auditlog.publishers.api.common.LogRequest;
import io.norveto.auditlog.publishers.api.common.SortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.common.MessageType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record SearchLogTerms(@NotNull @NotEmpty List<MessageType> messageTypes,
                             String term,
                             List<FacetFilter> facetFilters,
                             List<SortableFilter<?>> sortableFilters,
                             @NotBlank String groupBy,
                             Integer size,
                             boolean forceFlush)
        implements FlushableSearchQuery, LogRequest<SearchLogTermsResponse> {

    @Override
    public @NotNull @NotEmpty List<MessageType> messageTypes() {
        return messageTypes;
    }

    @Override
    public @NotBlank String groupBy() {
        return groupBy;
    }
}
