/*
 * Shared contract for commands that act on one issue, with the issue id as the routing key. The
 * default handler loads the aggregate, runs the command's legality checks and apply step with the
 * message metadata, commits, and returns the resulting issue. unmuteScheduleId derives a schedule
 * id for each issue from its id.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.publishing.routing.RoutingKey;
import io.norveto.sdk.tracking.handling.HandleCommand;

import jakarta.validation.constraints.NotNull;

public interface IssueCommand {
    @RoutingKey
    @NotNull
    IssueId issueId();

    @HandleCommand
    default Issue handle(Metadata metadata) {
        return IssueStore.aggregates().load(issueId())
                .assertAndApply(this, metadata)
                .commit().get();
    }

    default String unmuteScheduleId() {
        return "unmute-" + issueId();
    }

}
