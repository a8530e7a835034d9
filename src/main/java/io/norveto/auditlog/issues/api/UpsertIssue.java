/*
 * Single entry point for an incoming report. The interceptor turns it into AddIssue when no issue
 * exists for the id and into UpdateIssue otherwise, passing all four fields unchanged. The version
 * tracking and regression check of those commands therefore apply to every upserted report.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.sdk.persisting.eventsourcing.InterceptApply;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record UpsertIssue(@NotNull IssueId issueId, @NotNull @Valid IssueDetails issueDetails, @NotNull Instant lastSeen,
                          String applicationVersion) implements IssueCommand {
    public UpsertIssue(IssueId issueId, IssueDetails issueDetails, Instant lastSeen) {
        this(issueId, issueDetails, lastSeen, null);
    }

    @InterceptApply
    Object intercept(@Nullable Issue issue) {
        return issue == null ? new AddIssue(issueId, issueDetails, lastSeen, applicationVersion)
                : new UpdateIssue(issueId, issueDetails, lastSeen, applicationVersion);
    }
}
