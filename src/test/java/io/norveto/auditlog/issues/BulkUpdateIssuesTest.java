/*
 * Tests the BulkUpdateIssues command. It checks which bulk actions each issue status allows, the
 * validation messages for bad commands, and that a bulk mute answers one result per id in request
 * order. Issues are created beforehand with awaited UpsertIssue and MuteIssue commands, so their
 * state is in place when the bulk command runs.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.issues.api.BulkUpdateIssues;
import io.norveto.auditlog.issues.api.GetIssue;
import io.norveto.auditlog.issues.api.MuteIssue;
import io.norveto.auditlog.issues.api.UpsertIssue;
import io.norveto.auditlog.issues.api.model.BulkIssueAction;
import io.norveto.auditlog.issues.api.model.BulkIssueOutcome;
import io.norveto.auditlog.issues.api.model.BulkIssueResult;
import io.norveto.auditlog.issues.api.model.BulkUpdateIssuesResult;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.Norveto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BulkUpdateIssuesTest extends ServiceTest {

    @Test
    void decidesWhichActionFitsEachStatus() {
        Issue open = Issue.builder().status(IssueStatus.OPEN).applicationVersion("1.0").build();
        // An open issue with a version allows resolve, resolve in the next version, and mute. The
        // expected order follows the enum's declaration order, because applicable streams
        // values().
        assertThat(applicable(open)).containsExactly(BulkIssueAction.RESOLVE, BulkIssueAction.RESOLVE_IN_NEXT_VERSION,
                BulkIssueAction.MUTE);
        // A blank version counts as no version, so resolving in the next version is not offered.
        assertThat(applicable(open.toBuilder().applicationVersion(" ").build()))
                .containsExactly(BulkIssueAction.RESOLVE, BulkIssueAction.MUTE);
        // A muted issue offers unmute in place of mute and keeps both resolve actions.
        assertThat(applicable(open.toBuilder().status(IssueStatus.MUTED).build()))
                .containsExactly(BulkIssueAction.RESOLVE, BulkIssueAction.RESOLVE_IN_NEXT_VERSION, BulkIssueAction.UNMUTE);
        assertThat(applicable(open.toBuilder().status(IssueStatus.RESOLVED).build()))
                .containsExactly(BulkIssueAction.REOPEN);
    }

    @Test
    void rejectsEmptyDuplicateAndMisplacedOrPastDeadlines() {
        // This id is never stored, because every command built with it is expected to be rejected
        // with its own message.
        IssueId id = new IssueId("bulk-" + UUID.randomUUID());
        Instant future = Norveto.currentTime().plusSeconds(3600);
        assertRejected(new BulkUpdateIssues(List.of(), BulkIssueAction.RESOLVE, null), "issueIds must not be empty");
        assertRejected(new BulkUpdateIssues(List.of(id, id), BulkIssueAction.RESOLVE, null), "Issue ids must be unique");
        assertRejected(new BulkUpdateIssues(List.of(id), BulkIssueAction.UNMUTE, future),
                "Deadline is only supported for mute actions");
        assertRejected(new BulkUpdateIssues(List.of(id), BulkIssueAction.MUTE, Norveto.currentTime().minusSeconds(1)),
                "Mute deadline must be in the future");
        // 501 ids is one more than the allowed maximum of 500.
        assertRejected(new BulkUpdateIssues(Stream.generate(() -> new IssueId(UUID.randomUUID().toString()))
                .limit(501).toList(), BulkIssueAction.MUTE, null), "issueIds size must be between 0 and 500");
    }

    @Test
    void answersInRequestOrderAcrossBatches() {
        List<IssueId> ids = new ArrayList<>();
        List<BulkIssueOutcome> expected = new ArrayList<>();
        // Ids 4, 9, 14 and 19 are never created and are expected to fail. Ids 1, 6, 11 and 16 are
        // muted beforehand and are expected to be skipped. The other twelve are expected to
        // succeed.
        for (int i = 0; i < 20; i++) {
            IssueId id = new IssueId("bulk-" + UUID.randomUUID());
            ids.add(id);
            if (i % 5 == 4) {
                expected.add(BulkIssueOutcome.FAILED);
                continue;
            }
            Norveto.sendCommandAndWait(new UpsertIssue(id, IssueDetails.builder().error("E").errorMessage("m" + i)
                    .level(IssueLevel.ERROR).application("bulk-test").build(), Instant.now()));
            if (i % 5 == 1) {
                Norveto.sendCommandAndWait(new MuteIssue(id, null));
                expected.add(BulkIssueOutcome.SKIPPED);
            } else {
                expected.add(BulkIssueOutcome.SUCCEEDED);
            }
        }
        Instant deadline = Norveto.currentTime().plusSeconds(3600);
        // The deadline is one hour after the service's current time, which satisfies the rule that
        // a mute deadline must lie in the future.
        BulkUpdateIssuesResult result = Norveto.sendCommandAndWait(new BulkUpdateIssues(ids, BulkIssueAction.MUTE, deadline));

        assertThat(result.results()).extracting(BulkIssueResult::issueId).containsExactlyElementsOf(ids);
        assertThat(result.results()).extracting(BulkIssueResult::outcome).containsExactlyElementsOf(expected);
        // Id 0 was open before the bulk command, so it is now muted with the requested deadline.
        assertThat(Norveto.<Issue>queryAndWait(new GetIssue(ids.getFirst())))
                .extracting(Issue::status, Issue::muteDeadline).containsExactly(IssueStatus.MUTED, deadline);
        // Id 1 was already muted without a deadline and was skipped, so the bulk deadline was not
        // applied to it.
        assertThat(Norveto.<Issue>queryAndWait(new GetIssue(ids.get(1))).muteDeadline()).isNull();
    }

    private static List<BulkIssueAction> applicable(Issue issue) {
        return Stream.of(BulkIssueAction.values()).filter(action -> action.isApplicable(issue)).toList();
    }

    private static void assertRejected(BulkUpdateIssues command, String message) {
        // Requires the exact message, not just a substring.
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(command)).hasMessage(message);
    }
}
