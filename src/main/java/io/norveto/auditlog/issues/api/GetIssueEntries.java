/*
 * Query that lists the stored entries of one issue. Entries are matched on the issueId facet,
 * sorted by timestamp, and at most size of them are returned, where size is between 1 and 500.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.IssueEntry;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record GetIssueEntries(@NotNull IssueId issueId,
                              @Min(1) @Max(500) int size) implements Request<List<IssueEntry>> {

    /**
     * Defaults the page size to 100 entries.
     */
    public GetIssueEntries(IssueId issueId) {
        this(issueId, 100);
    }

    @HandleQuery
    List<IssueEntry> handle() {
        return IssueStore.documents().search(IssueEntry.class)
                .matchFacet("issueId", issueId)
                .sortByTimestamp(true)
                .fetch(size, IssueEntry.class);
    }
}
