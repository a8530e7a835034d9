/*
 * Returns a resolved issue to open on request, leaving count, details and lastSeen untouched,
 * unlike RegressIssue.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import jakarta.validation.constraints.NotNull;

/**
 * Reopens a resolved issue without incrementing its occurrence count.
 *
 * <p>Muted issues cannot be reopened directly.</p>
 */
public record ReopenIssue(@NotNull IssueId issueId) implements IssueUpdate {

    @AssertLegal
    void assertResolved(Issue issue) {
        // Any status other than resolved, including muted and already open, is rejected, so
        // reopening twice fails.
        if (issue.status() != IssueStatus.RESOLVED) {
            throw new IllegalCommandException("Status needs to be resolved");
        }
    }

    @Apply
    Issue apply(Issue issue) {
        // Clearing the resolved-at version keeps it set only while the status is resolved.
        return issue.toBuilder()
                .status(IssueStatus.OPEN)
                .resolvedAtApplicationVersion(null)
                .build();
    }
}
