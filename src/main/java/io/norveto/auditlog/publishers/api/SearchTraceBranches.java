package io.norveto.auditlog.publishers.api;

import io.norveto.auditlog.publishers.api.common.LogRequest;
import io.norveto.auditlog.publishers.api.common.SortableFilter;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * Request for discovering the branches within a trace, together with their message count, business-message
 * count, origin simple type and time range.
 */
public record SearchTraceBranches(@NotBlank String traceId, boolean forceFlush)
        implements FlushableSearchQuery, LogRequest<SearchTraceBranchesResponse> {
    /**
     * Requests built from a trace id alone always force a flush before searching.
     */
    public SearchTraceBranches(String traceId) {
        this(traceId, true);
    }

    /**
     * Branches are found from the trace id alone, so no range filters apply.
     */
    @Override
    public List<SortableFilter<?>> sortableFilters() {
        return List.of();
    }
}
