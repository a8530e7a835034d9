/*
 * Reopens a muted issue by setting it to OPEN and clearing its mute deadline; only the issue id is
 * needed.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.persisting.eventsourcing.Apply;

import jakarta.validation.constraints.NotNull;

public record UnmuteIssue(@NotNull IssueId issueId) implements IssueUpdate {
    @Apply
    Issue apply(Issue issue) {
        return issue.toBuilder().muteDeadline(null).status(IssueStatus.OPEN).build();
    }
}
