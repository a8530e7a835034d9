/*
 * Feeds errors and warnings with timestamps an hour apart, then reads and changes the resulting
 * issues through the /logs/issues routes: list, get, entries, resolve, reopen, mute, unmute and
 * bulk. Requests are handwritten JSON whose "@class" names the request type, and responses are
 * parsed with JsonUtils into Issue or IssueEntry values. list always adds the including
 * applicationId filter ahead of any other, command insists on status 200, and raise creates a
 * single open issue to act on. The unmute deadline is checked against the schedules held by the
 * local client.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueEntry;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.client.LocalClient;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Errors and warnings are fed as another application publishes them; the issues they raise are read and
 * changed through the web routes. Each test uses its own application id, so tests keep to their own issues.
 */
class IssueRoutesTest extends ServiceTest {
    /**
     * Whole hours one day back, so at(n) gives past timestamps that are exactly n hours apart and
     * can be written into from and to criteria and compared with entry timestamps.
     */
    private static final Instant T0 = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.DAYS);

    @Test
    void listsTheIssuesRaisedByFedErrorsWithEachFilter() {
        String app = newApp();
        // The two billing ERROR orders join into one issue, while the WARN order differs in level
        // and the shipping message is unlike the rest, so three issues are expected.
        feed(app, "billing", "ERROR", "1.0", "Order 1234 could not be charged", at(0));
        feed(app, "billing", "ERROR", "1.0", "Order 5678 could not be charged", at(1));
        feed(app, "billing", "WARN", "1.1", "Order 9999 could not be charged", at(2));
        feed(app, "shipping", "ERROR", "2.0", "Parcel label missing", at(3));
        assertThat(await(() -> list(app, ""), issues -> issues.size() == 3)).hasSize(3);

        // The query "order" is expected to match regardless of case and finds the two billing
        // issues, newest lastSeen first: 9999 at at(2), then the joined issue last seen at at(1),
        // which shows its later message, 5678.
        assertThat(messages(list(app, ",\"query\":\"order\""))).containsExactly(
                "Order 9999 could not be charged", "Order 5678 could not be charged");
        // With caseSensitive the lower-case "order" matches nothing, because the messages start
        // with "Order".
        assertThat(list(app, ",\"query\":\"order\",\"caseSensitive\":true")).isEmpty();
        // exactMatch with a lower-case copy of the whole message still finds the shipping issue,
        // so the exact match is expected to ignore case.
        assertThat(messages(list(app, ",\"query\":\"parcel label missing\",\"exactMatch\":true")))
                .containsExactly("Parcel label missing");
        assertThat(messages(list(app, ",\"levels\":[\"WARNING\"]"))).containsExactly("Order 9999 could not be charged");
        // All three issues are still open, so neither status matches.
        assertThat(list(app, ",\"statuses\":[\"RESOLVED\",\"MUTED\"]")).isEmpty();
        // An excluding filter on the application name "shipping" leaves the two billing issues.
        assertThat(messages(list(app, "", filter("application", "shipping", false))))
                .containsExactly("Order 9999 could not be charged", "Order 5678 could not be charged");
        // The window from at(2) to at(3) returns only the issue seen at at(2); the shipping issue
        // seen exactly at at(3) is not expected, so the upper bound is exclusive in this
        // expectation.
        assertThat(messages(list(app, ",\"from\":\"%s\",\"to\":\"%s\"".formatted(at(2), at(3)))))
                .containsExactly("Order 9999 could not be charged");
        // Sorting by count puts the joined issue, count 2, first.
        assertThat(list(app, ",\"sortBy\":\"count\"").getFirst().count()).isEqualTo(2);
        // Ascending firstSeen with size 1 returns the joined issue, first seen at at(0), which
        // shows its latest message, 5678.
        assertThat(messages(list(app, ",\"sortBy\":\"firstSeen\",\"descending\":false,\"size\":1")))
                .containsExactly("Order 5678 could not be charged");
    }

    @Test
    void getsAnIssueAndItsEntries() {
        String app = newApp();
        feed(app, "billing", "ERROR", "1.0", "Order 1234 could not be charged", at(0));
        feed(app, "billing", "ERROR", "1.0", "Order 5678 could not be charged", at(1));
        // Waits until the two messages have joined; the list is newest first, so the first issue
        // is the joined one.
        Issue issue = await(() -> list(app, ""), issues -> !issues.isEmpty() && issues.getFirst().count() == 2)
                .getFirst();

        // The get route returns the same issue as the list, and an unknown id gives an empty body
        // rather than an error.
        assertThat(JsonUtils.fromJson(post("/logs/issues/get", byId("GetIssue", issue)).body(), Issue.class))
                .isEqualTo(issue);
        assertThat(post("/logs/issues/get", "{\"@class\":\"GetIssue\",\"issueId\":\"unknown\"}").body()).isEmpty();
        IssueEntry[] entries = JsonUtils.fromJson(post("/logs/issues/entries",
                "{\"@class\":\"GetIssueEntries\",\"issueId\":\"%s\",\"size\":10}".formatted(issue.issueId())).body(),
                IssueEntry[].class);
        // Entries come newest first, with timestamps at(1) then at(0) and sequences 2 then 1; the
        // older entry keeps its own message even though the issue shows the newer one.
        assertThat(entries).extracting(IssueEntry::timestamp).containsExactly(at(1), at(0));
        assertThat(entries).extracting(IssueEntry::sequence).containsExactly(2, 1);
        assertThat(entries[1].details().errorMessage()).isEqualTo("Order 1234 could not be charged");
    }

    @Test
    void resolvesAndReopensAnIssueThatRegressesWhenItsErrorComesBack() {
        String app = newApp();
        Issue issue = raise(app);
        // Reopening an open issue is refused, and the response body holds the rejection message.
        assertThat(post("/logs/issues/reopen", byId("ReopenIssue", issue)).body())
                .isEqualTo("Status needs to be resolved");
        assertThat(command("resolve", byId("ResolveIssue", issue)).status()).isEqualTo(IssueStatus.RESOLVED);
        // Reopening after a resolve gives OPEN with the count still 1, as no occurrence is added.
        assertThat(command("reopen", byId("ReopenIssue", issue)))
                .extracting(Issue::status, Issue::count).containsExactly(IssueStatus.OPEN, 1);

        command("resolve", byId("ResolveIssue", issue));
        // The issue was resolved without a version, so this new occurrence, joining as a similar
        // message, regresses it to OPEN with count 2.
        feed(app, "billing", "ERROR", "1.0", "Order 5678 could not be charged", at(1));
        assertThat(await(() -> get(issue), i -> i.count() == 2).status()).isEqualTo(IssueStatus.OPEN);
    }

    @Test
    void resolvesInTheNextVersionSoOnlyAnotherVersionRegresses() {
        String app = newApp();
        // The first occurrence carries no version, so resolving in the next version is refused
        // with status 400.
        feed(app, "billing", "ERROR", null, "Slow carrier response", at(0));
        Issue issue = await(() -> list(app, ""), issues -> issues.size() == 1).getFirst();
        HttpResponse<String> unknownVersion = post("/logs/issues/resolve-in-next-version",
                byId("ResolveIssueInNextVersion", issue));
        assertThat(unknownVersion.statusCode()).isEqualTo(400);
        assertThat(unknownVersion.body()).contains("Application version is required");

        // An occurrence with "1.0" gives the issue a version; waiting for count 2 makes sure it is
        // processed before resolving, so the resolve records "1.0".
        feed(app, "billing", "ERROR", "1.0", "Slow carrier response", at(1));
        await(() -> get(issue), i -> i.count() == 2);
        Issue resolved = command("resolve-in-next-version", byId("ResolveIssueInNextVersion", issue));
        assertThat(resolved.resolvedAtApplicationVersion()).isEqualTo("1.0");

        // An occurrence in "1.0" and one without a version are both counted, and waiting for count
        // 4 ensures both were applied before the status is checked to still be RESOLVED.
        feed(app, "billing", "ERROR", "1.0", "Slow carrier response", at(2));
        feed(app, "billing", "ERROR", null, "Slow carrier response", at(3));
        assertThat(await(() -> get(issue), i -> i.count() == 4).status()).isEqualTo(IssueStatus.RESOLVED);
        // Version "1.1" differs from the resolving version, so the issue regresses while
        // firstApplicationVersion keeps "1.0".
        feed(app, "billing", "ERROR", "1.1", "Slow carrier response", at(4));
        assertThat(await(() -> get(issue), i -> i.count() == 5))
                .extracting(Issue::status, Issue::applicationVersion, Issue::firstApplicationVersion)
                .containsExactly(IssueStatus.OPEN, "1.1", "1.0");
    }

    @Test
    void mutesWithADeadlineThatSchedulesTheUnmuteAndResolvingCancelsIt() {
        Issue issue = raise(newApp());
        // Kept to whole seconds so this exact value can be compared with the muteDeadline and the
        // schedule deadline that are read back.
        Instant deadline = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        Issue muted = command("mute", "{\"@class\":\"MuteIssue\",\"issueId\":\"%s\",\"deadline\":\"%s\"}"
                .formatted(issue.issueId(), deadline));
        assertThat(muted).extracting(Issue::status, Issue::muteDeadline).containsExactly(IssueStatus.MUTED, deadline);
        // Muting with a deadline is expected to register a schedule with id "unmute-" plus the
        // issue id, due at that deadline.
        assertThat(schedules()).filteredOn(s -> s.scheduleId().equals("unmute-" + issue.issueId()))
                .extracting(LocalClient.Schedule::deadline).containsExactly(deadline);

        // Resolving clears the mute deadline and removes the unmute schedule.
        assertThat(command("resolve", byId("ResolveIssue", issue)))
                .extracting(Issue::status, Issue::muteDeadline).containsExactly(IssueStatus.RESOLVED, null);
        assertThat(schedules()).noneMatch(s -> s.scheduleId().equals("unmute-" + issue.issueId()));
    }

    @Test
    void mutesWithoutADeadlineUnmutesAndRejectsAPastDeadline() {
        Issue issue = raise(newApp());
        // A deadline a minute in the past is refused with status 400 and this exact message.
        HttpResponse<String> past = post("/logs/issues/mute", "{\"@class\":\"MuteIssue\",\"issueId\":\"%s\",\"deadline\":\"%s\"}"
                .formatted(issue.issueId(), Instant.now().minusSeconds(60)));
        assertThat(past.statusCode()).isEqualTo(400);
        assertThat(past.body()).isEqualTo("Mute deadline must be in the future");
        // Mutes first with a future deadline, so the following mute without a deadline is shown to
        // replace it: the deadline becomes null and the schedule is gone.
        command("mute", "{\"@class\":\"MuteIssue\",\"issueId\":\"%s\",\"deadline\":\"%s\"}"
                .formatted(issue.issueId(), Instant.now().plus(1, ChronoUnit.DAYS)));

        assertThat(command("mute", byId("MuteIssue", issue)))
                .extracting(Issue::status, Issue::muteDeadline).containsExactly(IssueStatus.MUTED, null);
        assertThat(schedules()).noneMatch(s -> s.scheduleId().equals("unmute-" + issue.issueId()));
        // Unmuting an issue muted without a deadline returns it to OPEN.
        assertThat(command("unmute", byId("UnmuteIssue", issue)).status()).isEqualTo(IssueStatus.OPEN);
    }

    @Test
    void appliesABulkActionAndAnswersInRequestOrder() {
        Issue open = raise(newApp());
        Issue muted = raise(newApp());
        command("mute", byId("MuteIssue", muted));
        // The bulk MUTE lists the already muted issue, an unknown id and the open issue in that
        // order.
        HttpResponse<String> response = post("/logs/issues/bulk", ("{\"@class\":\"BulkUpdateIssues\",\"action\":\"MUTE\","
                + "\"issueIds\":[\"%s\",\"unknown\",\"%s\"]}").formatted(muted.issueId(), open.issueId()));
        // The body is compared as an exact string, so results are expected in request order:
        // SKIPPED for the issue already muted, FAILED for the unknown id, and SUCCEEDED for the
        // open one.
        assertThat(response.body()).isEqualTo(("{\"results\":[{\"issueId\":\"%s\",\"outcome\":\"SKIPPED\"},"
                + "{\"issueId\":\"unknown\",\"outcome\":\"FAILED\"},{\"issueId\":\"%s\",\"outcome\":\"SUCCEEDED\"}]}")
                .formatted(muted.issueId(), open.issueId()));
        // The open issue was actually muted by the bulk request, not only reported as such.
        assertThat(get(open).status()).isEqualTo(IssueStatus.MUTED);
    }

    /**
     * Appends an ERROR message as the application with this id and name would publish it.
     */
    static void feed(String applicationId, String application, String level, String version, String errorMessage,
                     Instant at) {
        // A mutable copy so level and version are added only when given; a null leaves the key
        // out, so a null level is taken as ERROR and a null version leaves the occurrence without
        // one.
        Map<String, Object> metadata = new HashMap<>(Map.of("$applicationId", applicationId, "$clientName", application,
                "error", "java.lang.IllegalStateException", "errorMessage", errorMessage,
                "loggerName", "com.acme.Handler", "$triggerType", "com.acme.PlaceOrder", "$clientId", "client-1"));
        if (level != null) {
            metadata.put("level", level);
        }
        if (version != null) {
            metadata.put("$applicationVersion", version);
        }
        // The timestamp in epoch milliseconds sets the occurrence time, so ordering and the
        // from/to windows follow at(n) rather than the time of the append.
        assertThat(append(Map.of("namespace", "public", "messageType", "ERROR", "payloadType", "com.acme.Failure",
                "payload", Map.of("orderId", 1), "metadata", metadata, "timestamp", at.toEpochMilli()))
                .statusCode()).isEqualTo(200);
    }

    /**
     * The issues of one application id, sorted by lastSeen, newest first.
     */
    private static List<Issue> list(String applicationId, String criteria, String... filters) {
        // The applicationId filter always comes first in the filters array, followed by any extra
        // filters; criteria is pasted raw after the array, so it must be empty or start with a
        // comma.
        HttpResponse<String> response = post("/logs/issues/list", "{\"@class\":\"GetIssues\",\"size\":50,\"filters\":[%s]%s}"
                .formatted(String.join(",", Stream.concat(Stream.of(filter("applicationId", applicationId, true)),
                        Stream.of(filters)).toList()), criteria));
        // Putting the body in the description shows the server's message if the status is not 200.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return List.of(JsonUtils.fromJson(response.body(), Issue[].class));
    }

    static String filter(String field, String value, boolean include) {
        // The field and value are inserted without escaping, so they must not contain quotes or
        // backslashes.
        return "{\"field\":\"%s\",\"value\":\"%s\",\"include\":%s}".formatted(field, value, include);
    }

    private static String newApp() {
        return "routes-" + UUID.randomUUID();
    }

    private static Issue raise(String app) {
        // One billing ERROR in version "1.0" at at(0), waiting until it shows up as the
        // application's only issue.
        feed(app, "billing", "ERROR", "1.0", "Order 1234 could not be charged", at(0));
        return await(() -> list(app, ""), issues -> issues.size() == 1).getFirst();
    }

    private static Issue get(Issue issue) {
        // Unlike command, the status is not checked, so an unknown issue gives the parsed value of
        // an empty body.
        return JsonUtils.fromJson(post("/logs/issues/get", byId("GetIssue", issue)).body(), Issue.class);
    }

    private static Issue command(String route, String body) {
        HttpResponse<String> response = post("/logs/issues/" + route, body);
        // Any refusal fails the test here with the body as its message, before parsing is
        // attempted.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JsonUtils.fromJson(response.body(), Issue.class);
    }

    private static String byId(String request, Issue issue) {
        return "{\"@class\":\"%s\",\"issueId\":\"%s\"}".formatted(request, issue.issueId());
    }

    private static List<LocalClient.Schedule> schedules() {
        // The schedules pending in the local client, where mute deadlines are expected to appear.
        return Norveto.get().localClient().getSchedules();
    }

    private static List<String> messages(List<Issue> issues) {
        return issues.stream().map(issue -> issue.details().errorMessage()).toList();
    }

    private static Instant at(int hours) {
        // n hours after T0, so at(0) to at(4) are past instants in increasing order.
        return T0.plus(hours, ChronoUnit.HOURS);
    }
}
