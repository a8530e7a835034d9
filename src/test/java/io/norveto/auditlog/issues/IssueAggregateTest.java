/*
 * Drives the issue aggregate with commands sent through Norveto.sendCommandAndWait and checks the
 * Issue each command returns, reading the stored state back with GetIssue where it matters. The
 * tests cover how an upsert creates an issue and then counts further occurrences, how a resolved
 * issue regresses depending on the application version, and which commands are refused with which
 * message in each status. Each test builds its own IssueId through newId, so no test sees
 * another's aggregate, and details varies only the error message so the assertions can tell which
 * occurrence's details were kept.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.issues.api.AddIssue;
import io.norveto.auditlog.issues.api.GetIssue;
import io.norveto.auditlog.issues.api.MuteIssue;
import io.norveto.auditlog.issues.api.RegressIssue;
import io.norveto.auditlog.issues.api.ReopenIssue;
import io.norveto.auditlog.issues.api.ResolveIssue;
import io.norveto.auditlog.issues.api.ResolveIssueInNextVersion;
import io.norveto.auditlog.issues.api.UpdateIssue;
import io.norveto.auditlog.issues.api.UpsertIssue;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class IssueAggregateTest extends ServiceTest {
    /**
     * A whole-second instant one day before the run; each test offsets it by a few seconds to give
     * its occurrences a known, increasing order of lastSeen values.
     */
    private static final Instant T0 = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.DAYS);

    @Test
    void upsertAddsThenUpdatesAndASecondAddIsRejected() {
        IssueId id = newId();
        // The first upsert of an unknown id creates the issue with count 1 and status OPEN, and
        // the padded version " 1.0 " is expected back trimmed to "1.0".
        Issue added = Norveto.sendCommandAndWait(new UpsertIssue(id, details("first"), T0, " 1.0 "));
        assertThat(added).extracting(Issue::count, Issue::status, Issue::firstSeen, Issue::applicationVersion)
                .containsExactly(1, IssueStatus.OPEN, T0, "1.0");

        // An upsert without a version on an existing issue raises the count to 2 and moves
        // lastSeen while firstSeen stays T0; the version stays "1.0" from the earlier occurrence,
        // but the details are replaced by the newest ones.
        Issue updated = Norveto.sendCommandAndWait(new UpsertIssue(id, details("second"), T0.plusSeconds(60)));
        assertThat(updated).extracting(Issue::count, Issue::firstSeen, Issue::lastSeen, Issue::applicationVersion)
                .containsExactly(2, T0, T0.plusSeconds(60), "1.0");
        assertThat(updated.details().errorMessage()).isEqualTo("second");

        // Unlike UpsertIssue, AddIssue refuses an id that already exists; the next assertion
        // checks that the refused command left the stored issue equal to the last update.
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(new AddIssue(id, details("again"), T0.plusSeconds(120))))
                .isInstanceOf(IllegalCommandException.class).hasMessage("Issue already exists");
        assertThat(Norveto.queryAndWait(new GetIssue(id))).isEqualTo(updated);
    }

    @Test
    void updateOfAResolvedIssueRegressesUnlessItCarriesTheResolvingVersion() {
        IssueId id = newId();
        Norveto.sendCommandAndWait(new UpsertIssue(id, details("boom"), T0, "1.2"));
        // Resolving in the next version takes the issue's current version, "1.2", as the version
        // that is expected to fix it.
        Issue resolved = Norveto.sendCommandAndWait(new ResolveIssueInNextVersion(id));
        assertThat(resolved.resolvedAtApplicationVersion()).isEqualTo("1.2");

        // An occurrence in that same version, padding trimmed away, is counted (count 2) but keeps
        // the issue RESOLVED.
        Issue sameVersion = Norveto.sendCommandAndWait(new UpsertIssue(id, details("boom"), T0.plusSeconds(1), " 1.2 "));
        assertThat(sameVersion).extracting(Issue::status, Issue::count).containsExactly(IssueStatus.RESOLVED, 2);

        // A different version, "1.3", regresses the issue: it is OPEN again with count 3, the
        // resolving version is cleared, and firstApplicationVersion still holds "1.2".
        Issue regressed = Norveto.sendCommandAndWait(new UpdateIssue(id, details("boom"), T0.plusSeconds(2), "1.3"));
        assertThat(regressed).extracting(Issue::status, Issue::count, Issue::applicationVersion,
                        Issue::resolvedAtApplicationVersion, Issue::firstApplicationVersion)
                .containsExactly(IssueStatus.OPEN, 3, "1.3", null, "1.2");

        // resolved without a version: any new occurrence regresses
        Norveto.sendCommandAndWait(new ResolveIssue(id));
        Issue again = Norveto.sendCommandAndWait(new UpsertIssue(id, details("boom"), T0.plusSeconds(3)));
        assertThat(again).extracting(Issue::status, Issue::count, Issue::lastSeen)
                .containsExactly(IssueStatus.OPEN, 4, T0.plusSeconds(3));
    }

    @Test
    void rejectsCommandsThatDoNotFitTheIssueState() {
        IssueId missing = newId();
        // A command on an unknown id fails with "Issue not found", and the failed command creates
        // nothing, since GetIssue then yields null.
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(new ReopenIssue(missing)))
                .isInstanceOf(IllegalCommandException.class).hasMessage("Issue not found");
        assertThat(Norveto.queryAndWait(new GetIssue(missing))).isNull();

        IssueId id = newId();
        Norveto.sendCommandAndWait(new UpsertIssue(id, details("open"), T0));
        // ReopenIssue and RegressIssue both require a RESOLVED status; ResolveIssueInNextVersion
        // is refused here because this issue was upserted without any version.
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(new ReopenIssue(id)))
                .isInstanceOf(IllegalCommandException.class).hasMessage("Status needs to be resolved");
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(new RegressIssue(id, details("open"), T0)))
                .isInstanceOf(IllegalCommandException.class).hasMessage("Status needs to be resolved");
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(new ResolveIssueInNextVersion(id)))
                .isInstanceOf(IllegalCommandException.class).hasMessageContaining("Application version is required");

        // Muting with a null deadline; a muted issue still cannot be reopened, and a new
        // occurrence while muted is counted but leaves it MUTED.
        Norveto.sendCommandAndWait(new MuteIssue(id, null));
        assertThatThrownBy(() -> Norveto.sendCommandAndWait(new ReopenIssue(id)))
                .isInstanceOf(IllegalCommandException.class).hasMessage("Status needs to be resolved");
        Issue muted = Norveto.sendCommandAndWait(new UpsertIssue(id, details("open"), T0.plusSeconds(1)));
        assertThat(muted).extracting(Issue::status, Issue::count).containsExactly(IssueStatus.MUTED, 2);

        // Resolving a muted issue and then reopening it gives OPEN with the count unchanged at 2,
        // as reopening adds no occurrence.
        Norveto.sendCommandAndWait(new ResolveIssue(id));
        Issue reopened = Norveto.sendCommandAndWait(new ReopenIssue(id));
        assertThat(reopened).extracting(Issue::status, Issue::count).containsExactly(IssueStatus.OPEN, 2);
    }

    private static IssueId newId() {
        // A random UUID suffix gives each call a fresh aggregate id, so repeated runs against the
        // same store do not collide.
        return new IssueId("aggregate-test-" + UUID.randomUUID());
    }

    private static IssueDetails details(String errorMessage) {
        // Everything except the error message is fixed, so assertions on errorMessage show which
        // occurrence's details an issue carries.
        return IssueDetails.builder().error("java.lang.IllegalStateException").errorMessage(errorMessage)
                .level(IssueLevel.ERROR).application("aggregate-test").build();
    }
}
