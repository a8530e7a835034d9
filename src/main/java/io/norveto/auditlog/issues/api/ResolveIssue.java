/*
 * Marks an issue resolved, clearing its resolved-at version and mute deadline, and cancels a
 * pending unmute schedule when the issue was muted before.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.Entity;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.HandleCommand;

import jakarta.validation.constraints.NotNull;

/**
 * Resolves an issue and clears any previous mute deadline.
 */
public record ResolveIssue(@NotNull IssueId issueId) implements IssueUpdate {

    @Override
    @HandleCommand
    public Issue handle(Metadata metadata) {
        Entity<Issue> entity = IssueStore.aggregates().load(issueId);
        // The status is read before applying, since afterwards it is always resolved; a missing
        // issue yields false.
        boolean wasMuted = entity.map(issue -> issue.status() == IssueStatus.MUTED).orElse(false);

        Issue result = entity.assertAndApply(this, metadata).commit().get();

        // The cancel runs only after commit has returned, so a rejected resolve leaves the
        // scheduled unmute in place.
        if (wasMuted) {
            Norveto.cancelSchedule(unmuteScheduleId());
        }

        return result;
    }

    @Apply
    Issue apply(Issue issue) {
        return issue.toBuilder().status(IssueStatus.RESOLVED)
                .resolvedAtApplicationVersion(null)
                .muteDeadline(null).build();
    }
}
