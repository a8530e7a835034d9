/*
 * Tests GetIssues filtering by status, level and field, text matching, sorting and time-range
 * selection against the three issues described above. The first @BeforeEach call seeds them with
 * awaited commands, and the static flag makes later calls return at once. Every query adds an
 * applicationId include filter through scoped(), so issues from other tests or from the service
 * itself are never returned.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.issues.api.GetIssues;
import io.norveto.auditlog.issues.api.MuteIssue;
import io.norveto.auditlog.issues.api.ResolveIssue;
import io.norveto.auditlog.issues.api.UpsertIssue;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueFilter;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.Norveto;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Three issues of one application id, so that issues the service raises from its own errors stay out:
 * A open error, seen 3 times from T0 to T0+2h; B muted warning, seen once at T0+1h; C resolved error,
 * seen twice from T0+3h to T0+4h.
 */
class GetIssuesTest extends ServiceTest {
    /**
     * A random id per run keeps these issues apart from those of earlier runs and other tests.
     */
    private static final String APPLICATION_ID = "get-issues-" + UUID.randomUUID();
    /**
     * Whole hours one day back, so the hour offsets used in the range tests fall on exact bounds.
     */
    private static final Instant T0 = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.DAYS);
    private static final IssueId A = new IssueId(APPLICATION_ID + "-a");
    private static final IssueId B = new IssueId(APPLICATION_ID + "-b");
    private static final IssueId C = new IssueId(APPLICATION_ID + "-c");
    /**
     * Set only after every seeding command succeeds, so a failure during seeding leaves it false
     * and the next test seeds again.
     */
    private static boolean seeded;

    @BeforeEach
    void seed() {
        if (seeded) {
            return;
        }
        var a = details("TimeoutException", "Connection Timeout to db", "billing", IssueLevel.ERROR);
        // Three upserts at +0h, +1h and +2h give A a count of 3, a firstSeen of T0 and a lastSeen
        // of T0+2h.
        for (int hour = 0; hour < 3; hour++) {
            Norveto.sendCommandAndWait(new UpsertIssue(A, a, at(hour)));
        }
        Norveto.sendCommandAndWait(new UpsertIssue(
                B, details("SlowQuery", "query slow on connection", "orders", IssueLevel.WARNING), at(1)));
        // B is muted without a deadline.
        Norveto.sendCommandAndWait(new MuteIssue(B, null));
        var c = details("NullPointerException", "npe in handler", "billing", IssueLevel.ERROR);
        Norveto.sendCommandAndWait(new UpsertIssue(C, c, at(3)));
        Norveto.sendCommandAndWait(new UpsertIssue(C, c, at(4)));
        // C is resolved after its last occurrence at +4h.
        Norveto.sendCommandAndWait(new ResolveIssue(C));
        seeded = true;
    }

    @Test
    void combinesStatusesAndLevelsAsAnyOf() {
        // Statuses in one list match if any of them matches: OPEN gives A and MUTED gives B.
        assertThat(ids(search(null, List.of(IssueStatus.OPEN, IssueStatus.MUTED), List.of(), false, false)))
                .containsExactlyInAnyOrder(A, B);
        assertThat(ids(search(null, List.of(), List.of(IssueLevel.ERROR), false, false)))
                .containsExactlyInAnyOrder(A, C);
        // Both lists must match: B is MUTED WARNING, C is RESOLVED ERROR, and A fails the status
        // check.
        assertThat(ids(search(null, List.of(IssueStatus.RESOLVED, IssueStatus.MUTED),
                List.of(IssueLevel.ERROR, IssueLevel.WARNING), false, false)))
                .containsExactlyInAnyOrder(B, C);
        // The only resolved issue is an error, so this combination of status and level matches
        // nothing.
        assertThat(search(null, List.of(IssueStatus.RESOLVED), List.of(IssueLevel.WARNING), false, false)).isEmpty();
    }

    @Test
    void excludesIssuesMatchingAFilterWithIncludeFalse() {
        // Excluding billing removes both A and C, which leaves B from orders.
        assertThat(ids(Norveto.queryAndWait(query(null, List.of(), List.of(), false, false, null, null,
                new IssueFilter("application", "billing", false)))))
                .containsExactly(B);
        // The type field matches the error name, so only A is excluded.
        assertThat(ids(Norveto.queryAndWait(query(null, List.of(), List.of(), false, false, null, null,
                new IssueFilter("type", "TimeoutException", false)))))
                .containsExactlyInAnyOrder(B, C);
        assertThatThrownBy(() -> Norveto.queryAndWait(query(null, List.of(), List.of(), false, false, null, null,
                new IssueFilter("title", "x", true))))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Unsupported issue filter field");
    }

    @Test
    void matchesPartialQueriesCaseSensitivelyOnlyWhenAsked() {
        // Case-insensitive partial matching finds Connection in A's message and connection in B's.
        assertThat(ids(search("connection", List.of(), List.of(), false, false))).containsExactlyInAnyOrder(A, B);
        // Case-sensitive matching leaves only B's lowercase connection.
        assertThat(ids(search("connection", List.of(), List.of(), false, true))).containsExactly(B);
        // Timeout appears capitalised only in A, in both its error name and its message.
        assertThat(ids(search("Timeout", List.of(), List.of(), false, true))).containsExactly(A);
        // exact matching compares whole values
        assertThat(ids(search("NPE IN HANDLER", List.of(), List.of(), true, false))).containsExactly(C);
        // Exact and case-sensitive: npe in handler differs from the query in case.
        assertThat(search("NPE IN HANDLER", List.of(), List.of(), true, true)).isEmpty();
        // Exact matching refuses a prefix of the message.
        assertThat(search("npe in", List.of(), List.of(), true, false)).isEmpty();
    }

    @Test
    void sortsByCountFirstSeenOrLastSeen() {
        // With no sort field, the order matches lastSeen newest first: C at +4h, A at +2h, B at
        // +1h.
        assertThat(ids(sorted(null, null))).containsExactly(C, A, B);
        // With descending left null, counts come highest first: A has 3, C has 2 and B has 1.
        assertThat(ids(sorted("count", null))).containsExactly(A, C, B);
        // Ascending by firstSeen: A at +0h, B at +1h, C at +3h.
        assertThat(ids(sorted("firstSeen", false))).containsExactly(A, B, C);
        // Ascending by lastSeen: B at +1h, A at +2h, C at +4h.
        assertThat(ids(sorted("lastSeen", false))).containsExactly(B, A, C);
        assertThatThrownBy(() -> sorted("title", null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Unsupported issue sort field");
    }

    @Test
    void selectsIssuesOverlappingTheRangeAndRejectsAnInvertedOne() {
        // from is inclusive against lastSeen, to exclusive against firstSeen
        assertThat(ids(Norveto.queryAndWait(query(null, List.of(), List.of(), false, false, at(2), at(3)))))
                .containsExactly(A);
        // For the range [+1h, +4h), B is included with lastSeen equal to from, and C is included
        // because its firstSeen of +3h lies before to.
        assertThat(ids(Norveto.queryAndWait(query(null, List.of(), List.of(), false, false, at(1), at(4)))))
                .containsExactlyInAnyOrder(A, B, C);
        assertThatThrownBy(() -> Norveto.queryAndWait(query(null, List.of(), List.of(), false, false, at(2), at(1))))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Issue range start must not be after its end");
    }

    private static List<Issue> search(String text, List<IssueStatus> statuses, List<IssueLevel> levels,
                                      boolean exactMatch, boolean caseSensitive) {
        return Norveto.queryAndWait(query(text, statuses, levels, exactMatch, caseSensitive, null, null));
    }

    private static List<Issue> sorted(String sortBy, Boolean descending) {
        // Uses the longer constructor that also takes a sort field and a direction, and stays
        // within the application scope.
        return Norveto.queryAndWait(new GetIssues(null, List.of(), List.of(), scoped(), null, null, false, false, 10,
                sortBy, descending));
    }

    private static GetIssues query(String text, List<IssueStatus> statuses, List<IssueLevel> levels, boolean exactMatch,
                                   boolean caseSensitive, Instant from, Instant to, IssueFilter... filters) {
        // The scope filter comes first, and any extra filters are appended after it.
        List<IssueFilter> all = new ArrayList<>(scoped());
        all.addAll(List.of(filters));
        return new GetIssues(text, statuses, levels, all, from, to, exactMatch, caseSensitive, 10);
    }

    private static List<IssueFilter> scoped() {
        return List.of(new IssueFilter("applicationId", APPLICATION_ID, true));
    }

    private static List<IssueId> ids(List<Issue> issues) {
        return issues.stream().map(Issue::issueId).toList();
    }

    private static Instant at(int hours) {
        return T0.plus(Duration.ofHours(hours));
    }

    private static IssueDetails details(String error, String errorMessage, String application, IssueLevel level) {
        return IssueDetails.builder().error(error).errorMessage(errorMessage).level(level).application(application)
                .applicationId(APPLICATION_ID).loggerName("main").build();
    }
}
