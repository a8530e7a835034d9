/*
 * Tests the visualization endpoints and commands: save, get, list, delete and data. Save and get
 * go over HTTP and through Norveto.sendCommandAndWait and queryAndWait. The data tests append
 * ERROR messages under a unique term. They then save visualizations whose query is a
 * SearchLogStats or SearchLog request and check the buckets or rows that /visualizations/data
 * returns for each kind. A fixed Clock on the platform instance makes createdAt and updatedAt
 * predictable and is reset afterwards.
 */
package io.norveto.auditlog.visualizations;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.visualizations.api.GetVisualization;
import io.norveto.auditlog.visualizations.api.SaveVisualization;
import io.norveto.auditlog.visualizations.api.VisualizationId;
import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class VisualizationsTest extends ServiceTest {

    @Test
    void savesListsAndDeletesVisualizations() {
        // A random id keeps runs and tests from sharing visualizations.
        String id = UUID.randomUUID().toString();
        HttpResponse<String> saved = post("/visualizations/save", """
                {"@class":"SaveVisualization","id":"%s","title":"Orders","type":"bar","options":null}""".formatted(id));
        assertThat(saved.statusCode()).isEqualTo(200);
        // Saving with null options still returns options as a JSON object.
        assertThat(json(saved).path("options").isObject()).isTrue();
        assertThat(json(post("/visualizations/get", getBody(id))).path("title").asText()).isEqualTo("Orders");
        // The list is polled with await until the new id appears, so the check does not depend on
        // the list showing it right away.
        assertThat(await(() -> ids(post("/visualizations/list", "{\"@class\":\"ListVisualizations\"}")),
                         ids -> ids.contains(id))).contains(id);

        assertThat(post("/visualizations/delete", "{\"@class\":\"DeleteVisualization\",\"id\":\"%s\"}".formatted(id))
                           .statusCode()).isEqualTo(204);
        // After delete, get answers 204, as delete does.
        assertThat(post("/visualizations/get", getBody(id)).statusCode()).isEqualTo(204);
        assertThat(await(() -> ids(post("/visualizations/list", "{\"@class\":\"ListVisualizations\"}")),
                         ids -> !ids.contains(id))).doesNotContain(id);
    }

    @Test
    void saveKeepsCreatedAtAndMovesUpdatedAt() {
        VisualizationId id = new VisualizationId(UUID.randomUUID().toString());
        Instant t0 = Instant.parse("2026-03-01T10:00:00Z");
        try {
            // Each save takes its timestamps from the clock set just before it.
            Norveto.get().setClock(Clock.fixed(t0, ZoneOffset.UTC));
            Norveto.sendCommandAndWait(new SaveVisualization(id, "First", "line", null, null));
            Norveto.get().setClock(Clock.fixed(t0.plusSeconds(90), ZoneOffset.UTC));
            Visualization second = Norveto.sendCommandAndWait(new SaveVisualization(id, "Second", "bar", null, null));
            // The second save replaces title and type but keeps createdAt from the first save, t0,
            // and sets updatedAt to 90 seconds later.
            assertThat(second).extracting(Visualization::title, Visualization::createdAt, Visualization::updatedAt)
                    .containsExactly("Second", t0, t0.plusSeconds(90));
            assertThat(Norveto.queryAndWait(new GetVisualization(id))).isEqualTo(second);
        } finally {
            // Restores the system clock even when an assertion fails, so later tests do not run on
            // a frozen clock.
            Norveto.get().setClock(Clock.systemUTC());
        }
    }

    @Test
    void dataRunsTheStoredLogQueryOfEachKind() {
        // A unique term keeps messages from other tests or runs out of the counts.
        String term = "vis" + UUID.randomUUID().toString().replace("-", "");
        // Two billing errors and one shipping error, so counts of 2 and 1 per client and 3 in all.
        appendError("billing", term);
        appendError("billing", term);
        appendError("shipping", term);
        // Counts the matching ERROR messages per $clientName over 1-minute intervals. The
        // placeholders take the term and the bucket mode.
        String stats = """
                {"@class":"SearchLogStats","messageTypes":["ERROR"],"term":"%s","groupBy":"metadata.$clientName",
                "aggregation":"count","interval":"1m","bucketMode":"%s"}""";
        // date_histogram is saved as a line chart, terms as a bar chart, and a plain SearchLog as
        // a table.
        String timeId = save("line", stats.formatted(term, "date_histogram"));
        String termsId = save("bar", stats.formatted(term, "terms"));
        String rowsId = save("table", """
                {"@class":"SearchLog","messageTypes":["ERROR"],"term":"%s"}""".formatted(term));

        // the buckets are minutes of the index time, which is now
        JsonNode time = await(() -> data(timeId), d -> total(d.path("timeBuckets")) == 3);
        // The saved type is echoed back.
        assertThat(time.path("type").asText()).as(time.toString()).isEqualTo("line");
        // Every time bucket starts on a whole minute, so its epoch seconds divide by 60.
        assertThat(time.path("timeBuckets").findValuesAsText("timestamp"))
                .isNotEmpty().allMatch(timestamp -> Instant.parse(timestamp).getEpochSecond() % 60 == 0);
        // The count is summed over buckets because the three appends may fall into two adjacent
        // minutes.
        assertThat(total(time.path("timeBuckets"))).isEqualTo(3);
        assertThat(time.path("termsBuckets").isEmpty()).isTrue();

        JsonNode terms = data(termsId);
        // Terms buckets come billing first, with 2, then shipping, with 1. Time buckets stay empty
        // in this mode.
        assertThat(terms.path("termsBuckets").findValuesAsText("key")).containsExactly("billing", "shipping");
        assertThat(terms.path("timeBuckets").isEmpty()).isTrue();

        JsonNode rows = data(rowsId);
        // The table kind returns the three messages as rows, with the appended metadata.
        assertThat(rows.path("rows")).hasSize(3);
        assertThat(rows.path("rows").get(0).path("metadata").path("errorMessage").asText()).isEqualTo(term);
    }

    @Test
    void dataRefusesAnUnknownIdAndAQueryThatIsNoLogRequest() {
        // An id never saved is refused with 400 and a plain message.
        HttpResponse<String> unknown = post("/visualizations/data", dataBody("missing"));
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(unknown.body()).isEqualTo("Visualization not found: missing");

        // Another request class, an object without @class and JSON null can all be saved as the
        // query, but data refuses each one.
        for (String query : List.of("{\"@class\":\"ListVisualizations\"}", "{\"term\":\"x\"}", "null")) {
            String id = save("bar", query);
            HttpResponse<String> response = post("/visualizations/data", dataBody(id));
            assertThat(response.statusCode()).isEqualTo(400);
            assertThat(response.body()).isEqualTo("The query of visualization " + id + " is no log request");
        }
    }

    private static void appendError(String client, String message) {
        // Appends one ERROR message to the public namespace through ServiceTest's append.
        // $clientName in metadata is the field the stats group by, and errorMessage is the field
        // the table test reads.
        assertThat(append(Map.of("namespace", "public", "messageType", "ERROR", "payloadType", "com.acme.Failure",
                                 "payload", Map.of("reason", message),
                                 "metadata", Map.of("level", "ERROR", "errorMessage", message,
                                                    "$clientName", client))).statusCode()).isEqualTo(200);
    }

    /**
     * The query is inserted unquoted, so it must be valid JSON text: an object or null.
     */
    private static String save(String type, String query) {
        String id = UUID.randomUUID().toString();
        assertThat(post("/visualizations/save", """
                {"@class":"SaveVisualization","id":"%s","title":"Chart","type":"%s","query":%s}"""
                .formatted(id, type, query)).statusCode()).isEqualTo(200);
        return id;
    }

    private static JsonNode data(String id) {
        HttpResponse<String> response = post("/visualizations/data", dataBody(id));
        // The response body is attached to the status assertion to show the server's refusal.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return json(response);
    }

    private static String dataBody(String id) {
        return "{\"@class\":\"GetVisualizationData\",\"id\":\"%s\"}".formatted(id);
    }

    private static String getBody(String id) {
        return "{\"@class\":\"GetVisualization\",\"id\":\"%s\"}".formatted(id);
    }

    private static long total(JsonNode buckets) {
        // findValues collects every count field at any depth. Each is read as a long and summed,
        // so an empty bucket array gives 0.
        return buckets.findValues("count").stream().mapToLong(JsonNode::asLong).sum();
    }

    private static List<String> ids(HttpResponse<String> response) {
        // Collects every id field at any depth in the list answer, in document order.
        return json(response).findValuesAsText("id");
    }

    private static JsonNode json(HttpResponse<String> response) {
        return JsonUtils.readTree(response.body());
    }
}
