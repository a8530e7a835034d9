package io.norveto.auditlog.publishers.api;

import java.util.List;

import lombok.Value;

/**
 * Response for {@link SearchTraceBranches}, wrapping the list of per-branch summaries.
 */
@Value
public class SearchTraceBranchesResponse {
    List<BranchSummary> branches;

    @Value
    public static class BranchSummary {
        String branchId;
        long count;
        long businessCount;
        /**
         * Earliest and latest timestamps bound the branch's time range and are carried as strings.
         */
        String earliestTimestamp;
        String latestTimestamp;
        String originSimpleType;
        String originMessageIndex;
    }
}
