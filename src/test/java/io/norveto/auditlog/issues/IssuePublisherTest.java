/*
 * Feeds ERROR messages through append in the public namespace, as another application would
 * publish them, and reads the issues they raise with GetIssues, filtered to one application id per
 * test. The tests pin down the grouping rules, namely that similar messages join only when logger
 * and level match, and that a shared message template joins otherwise unlike messages. They also
 * pin down how level, details and metadata are taken from the message. feed builds a default
 * metadata map that each call overrides with its own key and value pairs. Because issues appear
 * only after the append returns, each test waits until the expected count or size is reached.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.issues.api.GetIssueEntries;
import io.norveto.auditlog.issues.api.GetIssues;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueEntry;
import io.norveto.auditlog.issues.api.model.IssueFilter;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueMetadata;
import io.norveto.sdk.Norveto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * ERROR messages appended as another application publishes them become occurrences of issues.
 */
class IssuePublisherTest extends ServiceTest {

    @Test
    void joinsASimilarMessageOnlyWhenTheContextMatches() {
        String app = "publisher-" + UUID.randomUUID();
        // "Order 1234" and "Order 5678" differ only in the number and are expected to join into
        // one issue of count 2, which shows the second message's text. The same text under another
        // loggerName or with level WARN starts a separate issue, and the database message is
        // unlike both.
        feed(app, "Order 1234 could not be charged", "level", "ERROR");
        feed(app, "Order 5678 could not be charged", "level", "ERROR");
        feed(app, "Database connection refused by host db-7", "level", "ERROR");
        feed(app, "Order 1234 could not be charged", "level", "ERROR", "loggerName", "com.acme.Other");
        feed(app, "Order 1234 could not be charged", "level", "WARN");
        // Waits until the counts of all issues add up to the five messages fed, so every message
        // has been processed before the assertion.
        List<Issue> issues = await(() -> issues(app), found -> found.stream().mapToInt(Issue::count).sum() == 5);

        assertThat(issues).extracting(issue -> issue.details().errorMessage(), Issue::count,
                        issue -> issue.details().level(), issue -> issue.details().loggerName())
                .containsExactlyInAnyOrder(
                        tuple("Order 5678 could not be charged", 2, IssueLevel.ERROR, "com.acme.Handler"),
                        tuple("Database connection refused by host db-7", 1, IssueLevel.ERROR, "com.acme.Handler"),
                        tuple("Order 1234 could not be charged", 1, IssueLevel.ERROR, "com.acme.Other"),
                        tuple("Order 1234 could not be charged", 1, IssueLevel.WARNING, "com.acme.Handler"));
    }

    @Test
    void comparesWithTheTemplateWhenTheMessagesAloneDiffer() {
        String app = "publisher-" + UUID.randomUUID();
        // "Card declined" and "Timeout reached" have nothing in common, yet with this shared
        // messageTemplate they join into one issue of count 2. Without a template they stay two
        // issues, which are fed under a separate loggerName so the assertion can tell the groups
        // apart.
        String template = "Payment for order {} failed at the payment gateway: {}";
        feed(app, "Card declined", "messageTemplate", template);
        feed(app, "Timeout reached", "messageTemplate", template);
        feed(app, "Card declined", "loggerName", "com.acme.Untemplated");
        feed(app, "Timeout reached", "loggerName", "com.acme.Untemplated");
        List<Issue> issues = await(() -> issues(app), found -> found.stream().mapToInt(Issue::count).sum() == 4);

        assertThat(issues).extracting(issue -> issue.details().loggerName(), Issue::count)
                .containsExactlyInAnyOrder(tuple("com.acme.Handler", 2),
                        tuple("com.acme.Untemplated", 1),
                        tuple("com.acme.Untemplated", 1));
    }

    @Test
    void takesTheLevelDetailsAndMetadataFromTheMessage() {
        String app = "publisher-" + UUID.randomUUID();
        // An INFO message raises no issue, a message without a level is taken as ERROR, and the
        // lower-case "warn" becomes WARNING, so exactly two issues are expected.
        feed(app, "Only information", "level", "INFO");
        feed(app, "No level given");
        feed(app, "Slow carrier response", "level", "warn", "message", "carrier slow", "$trigger", "{\"id\":1}",
                "stackTrace", "at com.acme.Carrier", "messageTemplate", "Slow {}", "$applicationVersion", " 2.0 ",
                "$traceId", "trace-1", "traceElement", "element-1", "$trace.$branchId", "branch-1",
                "$correlationId", "correlation-1", "$invocation", "invocation-1", "$consumer", "consumer-1");
        List<Issue> issues = await(() -> issues(app), found -> found.size() == 2);

        assertThat(issues).extracting(issue -> issue.details().errorMessage(), issue -> issue.details().level())
                .containsExactlyInAnyOrder(tuple("No level given", IssueLevel.ERROR),
                        tuple("Slow carrier response", IssueLevel.WARNING));
        Issue warning = issues.stream().filter(issue -> issue.details().level() == IssueLevel.WARNING).findFirst().get();
        // The application detail comes from $clientName ("billing") and triggerType from
        // $triggerType, while the other fields are copied from the metadata keys of the same name,
        // with "$trigger" giving trigger.
        assertThat(warning.details()).extracting("message", "trigger", "stackTrace", "messageTemplate", "application",
                        "triggerType")
                .containsExactly("carrier slow", "{\"id\":1}", "at com.acme.Carrier", "Slow {}", "billing",
                        "com.acme.PlaceOrder");
        // The issue's version is trimmed to "2.0", while the entry metadata checked below keeps
        // the raw " 2.0 ".
        assertThat(warning.applicationVersion()).isEqualTo("2.0");

        List<IssueEntry> entries = Norveto.queryAndWait(new GetIssueEntries(warning.issueId()));
        // The single occurrence is entry 1, and its entry id is the id of the message that raised
        // it.
        assertThat(entries).singleElement().satisfies(entry -> {
            assertThat(entry.sequence()).isEqualTo(1);
            assertThat(entry.entryId()).isEqualTo(entry.metadata().messageId());
            assertThat(entry.metadata()).extracting(IssueMetadata::clientId, IssueMetadata::traceId,
                            IssueMetadata::traceElement, IssueMetadata::branchId, IssueMetadata::correlationId,
                            IssueMetadata::invocationId, IssueMetadata::consumer, IssueMetadata::applicationVersion)
                    .containsExactly("client-1", "trace-1", "element-1", "branch-1", "correlation-1", "invocation-1",
                            "consumer-1", " 2.0 ");
            // The message index is not fed by the test, so only its presence is checked.
            assertThat(entry.metadata().messageIndex()).isNotBlank();
        });
    }

    /**
     * extra holds alternating key and value pairs; an odd count throws on extra[i + 1], and a key
     * that is already present replaces the default.
     */
    private static void feed(String applicationId, String errorMessage, String... extra) {
        // Copied into a HashMap because Map.of gives an immutable map, which the extra pairs could
        // not be put into.
        Map<String, Object> metadata = new HashMap<>(Map.of("$applicationId", applicationId, "$clientName", "billing",
                "error", "java.lang.IllegalStateException", "errorMessage", errorMessage,
                "loggerName", "com.acme.Handler", "$triggerType", "com.acme.PlaceOrder", "$clientId", "client-1"));
        for (int i = 0; i < extra.length; i += 2) {
            metadata.put(extra[i], extra[i + 1]);
        }
        // Only the HTTP status of the append is checked here; the issue itself is read later by
        // polling.
        assertThat(append(Map.of("namespace", "public", "messageType", "ERROR", "payloadType", "com.acme.Failure",
                "payload", Map.of("orderId", 1), "metadata", metadata)).statusCode()).isEqualTo(200);
    }

    private static List<Issue> issues(String applicationId) {
        // The only filter is an including applicationId filter, which keeps each test to the
        // issues of its own application, with up to 50 returned.
        return Norveto.queryAndWait(new GetIssues(null, List.of(), List.of(),
                List.of(new IssueFilter("applicationId", applicationId, true)), null, null, false, false, 50));
    }
}
