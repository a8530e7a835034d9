/*
 * Request that applies one bulk action to up to 500 distinct issues and reports an outcome for
 * each. The handler first loads every issue in list order. Missing issues are marked FAILED,
 * issues the action does not apply to are marked SKIPPED, and the rest get a null placeholder plus
 * a command built by commandFor. Those commands go out in batches, each batch starting only after
 * the previous one has finished, and each reply overwrites its placeholder with SUCCEEDED or
 * FAILED. The returned future yields an immutable copy of the results, in the same order as
 * issueIds.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.BulkIssueAction;
import io.norveto.auditlog.issues.api.model.BulkIssueOutcome;
import io.norveto.auditlog.issues.api.model.BulkIssueResult;
import io.norveto.auditlog.issues.api.model.BulkUpdateIssuesResult;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.publishing.CommandGateway;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public record BulkUpdateIssues(@NotEmpty @Size(max = 500) List<@NotNull IssueId> issueIds,
                               @NotNull BulkIssueAction action,
                               Instant deadline) implements Request<BulkUpdateIssuesResult> {

    /**
     * Maximum number of commands in flight at once; for example, 20 commands go out as batches of
     * 8, 8 and 4.
     */
    private static final int DISPATCH_BATCH_SIZE = 8;

    @AssertTrue(message = "Issue ids must be unique")
    boolean hasUniqueIssueIds() {
        // A null list passes here and is left to @NotEmpty; any duplicate makes the set smaller
        // than the list.
        return issueIds == null || new HashSet<>(issueIds).size() == issueIds.size();
    }

    @AssertTrue(message = "Deadline is only supported for mute actions")
    boolean hasDeadlineOnlyForMute() {
        // A null deadline is accepted for every action, so MUTE does not require one.
        return deadline == null || action == BulkIssueAction.MUTE;
    }

    /**
     * Checked against Norveto.currentTime() when the command is validated, not when it is
     * dispatched.
     */
    @AssertTrue(message = "Mute deadline must be in the future")
    boolean hasDeadlineInFuture() {
        return deadline == null || deadline.isAfter(Norveto.currentTime());
    }

    @HandleCommand
    CompletableFuture<BulkUpdateIssuesResult> handle(Metadata metadata, DeserializingMessage parentMessage) {
        var commandGateway = Norveto.get().commandGateway();
        var results = new ArrayList<BulkIssueResult>(issueIds.size());
        // commandResultIndexes.get(k) is the position in results that the reply to commands.get(k)
        // fills in, which keeps results aligned with issueIds even when some issues were skipped.
        var commandResultIndexes = new ArrayList<Integer>();
        var commands = new ArrayList<Message>();
        for (int index = 0; index < issueIds.size(); index++) {
            var issueId = issueIds.get(index);
            // Issues are loaded one at a time and synchronously, before any command is sent.
            Issue issue = IssueStore.aggregates().load(issueId).get();
            if (issue == null) {
                results.add(new BulkIssueResult(issueId, BulkIssueOutcome.FAILED));
            } else if (!action.isApplicable(issue)) {
                results.add(new BulkIssueResult(issueId, BulkIssueOutcome.SKIPPED));
            } else {
                // Placeholder kept until the reply arrives; it must sit at this issue's index so
                // the later set lands in the right slot.
                results.add(null);
                var command = commandFor(issueId);
                // The message id is built only from the parent message id, the action and the
                // issue id, so each issue's command gets its own id within one bulk request.
                var message = new Message(command, metadata)
                        .withMessageId("%s:%s:%s".formatted(parentMessage.getMessageId(), action, issueId));
                commandResultIndexes.add(index);
                commands.add(message);
            }
        }
        // batches are dispatched one after the other
        CompletableFuture<Void> progress = CompletableFuture.completedFuture(null);
        for (int start = 0; start < commands.size(); start += DISPATCH_BATCH_SIZE) {
            // Copies of the loop values, because the lambda below may only capture effectively
            // final variables.
            int batchStart = start;
            int batchEnd = Math.min(start + DISPATCH_BATCH_SIZE, commands.size());
            // thenCompose chains each batch on the previous one; with 20 commands, indexes 8 to 15
            // are sent only after all replies for 0 to 7 have been recorded.
            progress = progress.thenCompose(ignored -> dispatchBatch(batchStart, batchEnd, commandResultIndexes,
                    commands, results, commandGateway));
        }
        // If no command was built, progress is already complete and the result holds only FAILED
        // and SKIPPED entries.
        return progress.thenApply(ignored -> new BulkUpdateIssuesResult(List.copyOf(results)));
    }

    /**
     * Sends the commands in the range from start up to but not including end. Returns a future
     * that completes once every reply has been recorded; because handle turns errors into a FAILED
     * outcome, a rejected command does not fail this future.
     */
    private CompletableFuture<Void> dispatchBatch(int start, int end, List<Integer> commandResultIndexes,
                                                  List<Message> commands, List<BulkIssueResult> results,
                                                  CommandGateway commandGateway) {
        var futures = new ArrayList<CompletableFuture<?>>(end - start);
        for (int index = start; index < end; index++) {
            int resultIndex = commandResultIndexes.get(index);
            var command = commands.get(index);
            futures.add(commandGateway.send(command).handle((ignored, error) -> {
                var issueId = issueIds.get(resultIndex);
                // Each callback writes a different index, the slot reserved for its issue.
                results.set(resultIndex, new BulkIssueResult(issueId, error == null ? BulkIssueOutcome.SUCCEEDED : BulkIssueOutcome.FAILED));
                return null;
            }));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    private Object commandFor(IssueId issueId) {
        // Exhaustive switch over the action; every branch wraps the same issue id, and only MUTE
        // passes on the deadline.
        return switch (action) {
            case RESOLVE -> new ResolveIssue(issueId);
            case RESOLVE_IN_NEXT_VERSION -> new ResolveIssueInNextVersion(issueId);
            case REOPEN -> new ReopenIssue(issueId);
            case MUTE -> new MuteIssue(issueId, deadline);
            case UNMUTE -> new UnmuteIssue(issueId);
        };
    }
}
