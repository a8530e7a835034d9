/*
 * Query that returns the issue aggregate loaded by id, with no further checks; it uses the same
 * load that BulkUpdateIssues treats as null for a missing issue.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.NotNull;

public record GetIssue(@NotNull IssueId issueId) implements Request<Issue> {

    @HandleQuery
    Issue handle() {
        return IssueStore.aggregates().load(issueId).get();
    }
}
