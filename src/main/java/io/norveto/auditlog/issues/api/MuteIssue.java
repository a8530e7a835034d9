package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.HandleCommand;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record MuteIssue(@NotNull IssueId issueId, Instant deadline) implements IssueUpdate {

    /**
     * A null deadline mutes indefinitely. Otherwise the deadline must be after the Norveto
     * clock's current time.
     */
    @AssertTrue(message = "Mute deadline must be in the future")
    boolean hasDeadlineInFuture() {
        return deadline == null || deadline.isAfter(Norveto.currentTime());
    }

    @Override
    @HandleCommand
    public Issue handle(Metadata metadata) {
        // The unmute is scheduled only after the mute has committed. A rejected mute schedules
        // nothing, and a mute without a deadline cancels an earlier scheduled unmute.
        var result = IssueUpdate.super.handle(metadata);

        if (deadline != null) {
            Norveto.scheduleCommand(new UnmuteIssue(issueId()), unmuteScheduleId(), deadline);
        } else {
            Norveto.cancelSchedule(unmuteScheduleId());
        }

        return result;
    }

    @Apply
    Issue apply(Issue issue) {
        // The deadline is stored as given; null leaves no deadline.
        return issue.toBuilder().status(IssueStatus.MUTED).muteDeadline(deadline).build();
    }
}
