/*
 * Resolves an issue as of its latest known application version, so later reports tagged with
 * another version regress it. The handler checks whether the issue was muted, then applies the
 * change and commits. If the issue was muted, it then cancels the schedule named by
 * unmuteScheduleId(), since resolving clears the mute deadline.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.modeling.Entity;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import jakarta.validation.constraints.NotNull;

public record ResolveIssueInNextVersion(@NotNull IssueId issueId) implements IssueUpdate {
    @Override
    @HandleCommand
    public Issue handle(Metadata metadata) {
        Entity<Issue> entity = IssueStore.aggregates().load(issueId);
        // This is read before applying because the resolved issue no longer shows MUTED. An entity
        // with no issue counts as not muted.
        var wasMuted = entity.map(issue -> issue.status() == IssueStatus.MUTED).orElse(false);
        var result = entity.assertAndApply(this, metadata).commit().get();
        if (wasMuted) {
            Norveto.cancelSchedule(unmuteScheduleId());
        }
        return result;
    }

    @AssertLegal
    void assertApplicationVersionKnown(Issue issue) {
        // A null or whitespace-only version is rejected, because resolving needs a version to
        // record.
        if (issue.applicationVersion() == null || issue.applicationVersion().isBlank()) {
            throw new IllegalCommandException("Application version is required to resolve an issue in the next version");
        }
    }

    @Apply
    Issue apply(Issue issue) {
        return issue.toBuilder()
                .status(IssueStatus.RESOLVED)
                .resolvedAtApplicationVersion(issue.applicationVersion().strip())
                .muteDeadline(null)
                .build();
    }
}
