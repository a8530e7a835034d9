/*
 * Drives the running service over HTTP. Each test appends raw messages through the shared
 * ServiceTest helpers, waits until search sees them, and then calls the search, terms, histogram,
 * stats, trace-branch and message-at-index endpoints with hand-built JSON bodies. Each test
 * isolates its data with a random application name, used as the $clientName facet, or with a
 * random trace id. Application-log scoping is tested with documents handed straight to the ingest
 * client.
 */
package io.norveto.auditlog.publishers;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.publishers.api.documents.GenericLogDocument;
import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.tracking.IndexUtils;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class IngestTest extends ServiceTest {
    /**
     * The ten message types every scoped query asks for; the unscoped terms check also expects one
     * bucket for each of them.
     */
    private static final List<String> TYPES = List.of(
            "COMMAND", "EVENT", "QUERY", "RESULT", "ERROR", "METRICS", "WEBREQUEST", "WEBRESPONSE", "SCHEDULE", "CUSTOM");

    /**
     * Lets a test store prepared documents directly, without going through the message log.
     */
    @Autowired
    Client client;

    /**
     * A HashMap is used because topic is often null, and Map.of rejects null values. The metadata
     * arrives as alternating key and value arguments. The returned value is the index assigned to
     * the appended message.
     */
    private static long append(String type, String topic, String payloadType, Object... metadata) {
        Map<String, Object> message = new HashMap<>(Map.of("messageType", type, "payloadType", payloadType,
                "payload", Map.of("p", payloadType), "metadata", Metadata.of(metadata).getEntries()));
        message.put("topic", topic);
        return JsonUtils.readTree(append(message).body()).get("index").asLong();
    }

    private static JsonNode query(String path, String body) {
        HttpResponse<String> response = post(path, body);
        // The response body is used as the failure description, so a rejected query shows the
        // server's error.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JsonUtils.readTree(response.body());
    }

    /** A request of the given class over every type, limited to one application, ending with more fields. */
    private static JsonNode query(String path, String request, String app, String rest) {
        // rest must first close the facetFilters array ("]") or add more facets to it (",{...}]");
        // it may then add further fields before the closing brace added here.
        return query(path, "{\"@class\":\"" + request + "\",\"messageTypes\":" + JsonUtils.asJson(TYPES) + ",\"facetFilters\":"
                + "[{\"facetName\":\"metadata.$clientName\",\"values\":[\"" + app + "\"]}" + rest + "}");
    }

    private static List<String> values(JsonNode array, String field) {
        // path() turns a missing field into empty text instead of null, and asText renders numbers
        // as strings, so counts compare as "2".
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.path(field).asText()).toList();
    }

    /** Errors One (ERROR, alpha), Two (WARN, beta) and Three (ERROR, alpha) of a new application. */
    private static List<Long> feedErrors(String app) {
        // The indexes are returned in append order: One, Two, Three.
        List<Long> indexes = List.of(
                append("ERROR", null, "com.acme.One", "$clientName", app, "level", "ERROR", "errorMessage", "alpha"),
                append("ERROR", null, "com.acme.Two", "$clientName", app, "level", "WARN", "errorMessage", "beta"),
                append("ERROR", null, "com.acme.Three", "$clientName", app, "level", "ERROR", "errorMessage", "alpha"));
        // Waits until search returns all three, so callers can query right away.
        await(() -> query("/logs/search", "SearchLog", app, "]").get("totalCount").asInt(), n -> n == 3);
        return indexes;
    }

    @Test
    void ingestsEveryTrackedTypeAndCustomTopic() {
        // A random application name keeps this test's hits apart from data written by other tests
        // into the same store.
        String app = "ingest-" + UUID.randomUUID();
        // Truncated to whole seconds so that its ISO text compares equal to the timestamp the
        // search returns.
        Instant deadline = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        List.of("ERROR", "METRICS", "EVENT").forEach(type -> append(type, null, "com.acme." + type, "$clientName", app));
        // Only orders and audit are expected back, so a topic outside the configured custom topics
        // is not ingested.
        List.of("orders", "audit", "other").forEach(topic -> append("CUSTOM", topic, "com.acme." + topic, "$clientName", app));
        // A SCHEDULE message carries a deadline and no topic; the document's timestamp is expected
        // to equal that deadline.
        append(Map.of("messageType", "SCHEDULE", "payloadType", "com.acme.Reminder", "deadline", deadline.toString(),
                      "metadata", Map.of("$clientName", app)));
        // Only checks that the issues endpoint answers 200.
        query("/logs/issues/list", "{\"@class\":\"GetIssues\",\"size\":10}");

        // Six hits: three typed messages, two custom topics and the schedule.
        JsonNode found = await(() -> query("/logs/search", "SearchLog", app, "]").get("data"), d -> d.size() == 6);
        assertThat(values(found, "simpleType")).containsExactlyInAnyOrder("ERROR", "METRICS", "EVENT", "Reminder", "orders", "audit");
        // The schedule's document is timestamped with its deadline, not with the time it was
        // appended.
        assertThat(found.findParents("simpleType").stream().filter(n -> n.get("simpleType").asText().equals("Reminder"))
                           .map(n -> n.get("timestamp").asText())).containsExactly(deadline.toString());
        assertThat(values(query("/logs/terms", "SearchLogTerms", app, "],\"groupBy\":\"topic\"").get("buckets"), "key"))
                .containsExactlyInAnyOrder("orders", "audit");
        // This terms query has no client filter, so it counts the whole store, and it waits until
        // each of the ten types has a bucket.
        assertThat(values(await(() -> query("/logs/terms", "{\"@class\":\"SearchLogTerms\",\"messageTypes\":" + JsonUtils.asJson(TYPES)
                + ",\"groupBy\":\"messageType\"}").get("buckets"), b -> b.size() == 10), "key")).containsExactlyInAnyOrderElementsOf(TYPES);
    }

    @Test
    void searchesByTermFacetsRangesPagesAndCursor() {
        String app = "search-" + UUID.randomUUID();
        List<Long> indexes = feedErrors(app);
        // The term alpha matches the errorMessage of One and Three; hits come newest first.
        assertThat(values(query("/logs/search", "SearchLog", app, "],\"term\":\"alpha\"").get("data"), "simpleType"))
                .containsExactly("Three", "One");
        // A value prefixed with "!" excludes that value, so the WARN message Two drops out.
        assertThat(values(query("/logs/search", "SearchLog", app, ",{\"facetName\":\"metadata.level\",\"values\":[\"!WARN\"]}]")
                                  .get("data"), "simpleType")).containsExactly("Three", "One");
        // Rebuilds each message's exact time from its index: the index's timestamp plus its offset
        // taken as nanoseconds.
        List<Instant> times = indexes.stream()
                .map(i -> IndexUtils.timestampFromIndex(i).plusNanos(IndexUtils.offsetFromIndex(i))).toList();
        // min is inclusive at Two's time and maxExclusive stops at Three's, so only Two falls in
        // the range.
        assertThat(values(query("/logs/search", "SearchLog", app, "],\"sortableFilters\":[{\"type\":\"instant\",\"path\":\"timestamp\","
                + "\"min\":\"" + times.get(1) + "\",\"maxExclusive\":\"" + times.get(2) + "\"}]").get("data"), "simpleType"))
                .containsExactly("Two");

        // Skipping the newest hit (Three) and taking one returns Two; totalCount still counts all
        // three.
        JsonNode page = query("/logs/search", "SearchLog", app, "],\"pagination\":{\"from\":1,\"count\":1}");
        assertThat(page.get("totalCount").asInt()).isEqualTo(3);
        assertThat(values(page.get("data"), "simpleType")).containsExactly("Two");
        // The summary of the earliest match is One's short type.
        assertThat(page.get("earliestMessageSummary").asText()).isEqualTo("One");
        // The cursor is Three's index with an "L" suffix; only older messages come back, and the
        // cursor's own message is left out.
        assertThat(values(query("/logs/search", "SearchLog", app, "],\"cursorMessageIndex\":\"" + indexes.get(2) + "L\"")
                                  .get("data"), "simpleType")).containsExactly("Two", "One");
    }

    @Test
    void countsHistogramsStatsAndTerms() {
        String app = "counts-" + UUID.randomUUID();
        feedErrors(app);
        JsonNode histogram = query("/logs/histogram", "{\"@class\":\"SearchLogHistogram\",\"messageType\":\"ERROR\",\"interval\":"
                + "\"1h\",\"term\":\"alpha\",\"facetFilters\":[{\"facetName\":\"metadata.$clientName\",\"values\":[\"" + app + "\"]}]}");
        // Every bucket starts on a whole hour for the 1h interval.
        assertThat(values(histogram.get("buckets"), "timestamp")).allMatch(t -> t.endsWith(":00:00Z"));
        // Only One and Three match alpha, so the bucket counts add up to 2.
        assertThat(histogram.findValues("count").stream().mapToInt(JsonNode::asInt).sum()).isEqualTo(2);

        // Buckets by level, splits the series by client name, and sums payloadSize within each
        // bucket.
        JsonNode stats = query("/logs/stats", "SearchLogStats", app, "],\"bucketMode\":\"terms\",\"groupBy\":\"metadata.level\","
                + "\"splitByFields\":[\"metadata.$clientName\"],\"aggregation\":\"sum\",\"valuePath\":\"payloadSize\"").get("buckets");
        assertThat(values(stats, "key")).containsExactly("ERROR", "WARN");
        assertThat(values(stats, "series")).containsOnly(app);
        // The single quotes have the same length as the JSON double quotes: 20 characters for One
        // plus 22 for Three gives 42.
        assertThat(stats.get(0).get("value").asDouble()).isEqualTo("{'p':'com.acme.One'}{'p':'com.acme.Three'}".length());

        String terms = "],\"groupBy\":\"metadata.level\"";
        // ERROR holds One and Three and WARN holds Two; counts are read as text.
        assertThat(values(query("/logs/terms", "SearchLogTerms", app, terms).get("buckets"), "count")).containsExactly("2", "1");
        assertThat(values(query("/logs/terms", "SearchLogTerms", app, terms + ",\"term\":\"beta\"").get("buckets"), "key"))
                .containsExactly("WARN");
    }

    @Test
    void findsTheBranchesOfATrace() {
        String trace = "trace-" + UUID.randomUUID();
        // Four messages share the trace; three carry a branch id.
        append("ERROR", null, "com.acme.Failure", "$traceId", trace, "$trace.$branchId", "origin_1");
        append("METRICS", null, "com.acme.Metric", "$traceId", trace, "$trace.$branchId", "origin_1");
        append("CUSTOM", "orders", "com.acme.Order", "$traceId", trace, "$trace.$branchId", "other_2");
        append("EVENT", null, "com.acme.Unbranched", "$traceId", trace);
        // Waits until both branches appear and origin_1 counts both of its messages.
        JsonNode branches = await(() -> query("/logs/branches", "{\"@class\":\"SearchTraceBranches\",\"traceId\":\"" + trace
                + "\"}").get("branches"), b -> b.size() == 2 && b.get(0).get("count").asInt() == 2);
        // The unbranched EVENT has no branch of its own.
        assertThat(values(branches, "branchId")).containsExactly("origin_1", "other_2");
        // origin_1 holds ERROR and METRICS but has a business count of 1, so the METRICS message
        // is left out of that count.
        assertThat(values(branches, "businessCount")).containsExactly("1", "1");
        // The expected originSimpleType is the branch id's text before the underscore, not either
        // payload type.
        assertThat(values(branches, "originSimpleType")).containsExactly("origin", "other");
    }

    @Test
    void readsTheNativeMessageAtAnIndexBack() {
        // The Cookie header is stored with the message so the test can check that it is absent
        // from what is read back.
        long index = append("CUSTOM", "audit", "com.acme.Entry", "$clientName", "native", "headers", Map.of("Cookie", List.of("c")));
        // The request body is left open at the topic so that the same index can be asked for with
        // different topics.
        String request = "{\"@class\":\"GetMessageAtIndex\",\"messageIndex\":\"" + index + "\",\"messageType\":\"CUSTOM\",\"topic\":";
        JsonNode message = query("/logs/message-at-index", request + "\"audit\"}");
        assertThat(message.get("fileName").asText()).isEqualTo("native-message-custom-audit-" + index + ".json");
        JsonNode content = JsonUtils.readTree(message.get("content").asText());
        assertThat(content.get("index").asLong()).isEqualTo(index);
        assertThat(content.at("/metadata/$clientName").asText()).isEqualTo("native");
        // The returned content has no headers entry, even though one was appended.
        assertThat(content.at("/metadata/headers").isMissingNode()).isTrue();
        // The same index under another topic is rejected with status 400.
        assertThat(post("/logs/message-at-index", request + "\"orders\"}").statusCode()).isEqualTo(400);
    }

    @Test
    void scopesApplicationLogsToCustomerApplications() {
        String app = "logs-" + UUID.randomUUID();
        // Both documents go straight to the store, bypassing the message log.
        client.ingest(MessageType.CUSTOM, List.of(applicationLog(app, "customer", "started fine"),
                                                  applicationLog(app, "service", "started platform")));
        String logs = ",{\"facetName\":\"fzc.logCategory\",\"values\":[\"application_logs\"]}";
        // With the application-logs category, only the customer line matches the term, although
        // both lines contain it.
        assertThat(values(query("/logs/search", "SearchLog", app, logs + "],\"term\":\"started\"").get("data"), "message"))
                .containsExactly("started fine");
        // Asking explicitly for the service application type still yields nothing.
        assertThat(query("/logs/search", "SearchLog", app, logs + ",{\"facetName\":\"applicationType\",\"values\":[\"service\"]}]")
                           .get("totalCount").asInt()).isZero();
        // Without the category facet no scoping happens, and both documents are counted.
        assertThat(query("/logs/search", "SearchLog", app, "]").get("totalCount").asInt()).isEqualTo(2);
    }

    /** An application log line as local monitoring stores it. */
    private static GenericLogDocument applicationLog(String app, String applicationType, String line) {
        // The line length is added so the two documents get different indexes: 12 for "started
        // fine" and 16 for "started platform".
        long index = IndexUtils.indexFromTimestamp(Instant.now()) + line.length();
        GenericLogDocument document = new GenericLogDocument();
        document.setMessageId(UUID.randomUUID().toString());
        document.setMessageType(MessageType.CUSTOM);
        document.setMessageIndex(Long.toString(index));
        // The index timestamp is derived from the same index, so the two stay consistent.
        document.setIndexTimestamp(IndexUtils.timestampFromIndex(index));
        document.setMetadata(Metadata.of("$clientName", app));
        document.setAdditionalProperties(new HashMap<>(Map.of("fzc.logCategory", "application_logs",
                "applicationType", applicationType, "_msg", line, "message", line)));
        return document;
    }
}
