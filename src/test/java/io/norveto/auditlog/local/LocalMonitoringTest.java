/*
 * Starts the whole Auditlog application in local monitoring mode, with source namespaces public
 * and shop and a capture file in the temp directory; DirtiesContext discards this context
 * afterwards so other tests do not run with these properties. Tests post application log lines to
 * /logs/local/application-logs, read /logs/local/status, and append ERROR messages to both
 * namespaces. Results are checked through /logs/search and by reading the capture file. Each test
 * tags its messages with a random marker, so search terms and capture lines can be matched to that
 * test alone.
 */
package io.norveto.auditlog.local;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.auditlog.Auditlog;
import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.publishers.configuration.GetTrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfigurationId;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The service in local monitoring mode, watching two source namespaces and capturing what it ingests. It runs
 * as the monitor's own client, so its own messages are dropped.
 */
@DirtiesContext
@SpringBootTest(classes = Auditlog.class, properties = {
        "AUDITLOG_PUBLISHER=testserver", "NORVETO_APPLICATION_NAME=dev-auditlog", "NORVETO_WEB_PORT=0",
        "AUDITLOG_LOCAL=true", "AUDITLOG_SOURCE_NAMESPACES=public, shop",
        "AUDITLOG_CAPTURE_FILE=${java.io.tmpdir}/auditlog-local-test/capture.jsonl"})
class LocalMonitoringTest extends ServiceTest {
    // Must match the AUDITLOG_CAPTURE_FILE property above, so the test reads the file the service
    // writes.
    private static final Path CAPTURE = Path.of(System.getProperty("java.io.tmpdir"), "auditlog-local-test",
                                                "capture.jsonl");
    // Facet filter that limits a search to the application_logs log category.
    private static final String APPLICATION_LOGS =
            "{\"facetName\":\"fzc.logCategory\",\"values\":[\"application_logs\"]}";

    @BeforeAll
    static void removeEarlierCapture() throws IOException {
        // Removes a file left by an earlier run, so captured reads only this run's lines.
        Files.deleteIfExists(CAPTURE);
    }

    @Test
    void ingestsApplicationLogLinesAsCustomerLogsAndRefusesOversizedBatches() {
        String marker = UUID.randomUUID().toString();
        // Three lines: the first with stream, a timestamp a minute ago and an "INFO:" prefix, the
        // second with a "WARNING:" prefix and no stream, and the third on stderr with no level
        // prefix.
        HttpResponse<String> posted = post("/logs/local/application-logs", JsonUtils.asJson(List.of(
                Map.of("application", "shop-web", "instance", "shop-web-1", "stream", "stdout",
                       "line", "INFO: started " + marker, "timestamp", Instant.now().minusSeconds(60).toString()),
                Map.of("application", "billing", "instance", "billing-1", "line", "WARNING: low " + marker),
                Map.of("application", "billing", "instance", "billing-1", "stream", "stderr",
                       "line", "no level " + marker))));
        // 204 is expected, so the route accepts the batch without a response body.
        assertThat(posted.statusCode()).isEqualTo(204);

        JsonNode found = search("{\"@class\":\"SearchLog\",\"messageTypes\":[\"CUSTOM\"],\"term\":\"" + marker
                                + "\",\"facetFilters\":[" + APPLICATION_LOGS + "]}");
        assertThat(found.path("totalCount").asInt()).isEqualTo(3);
        List<String> rows = new ArrayList<>();
        found.path("data").forEach(d -> rows.add(d.path("application").asText() + " " + d.path("level").asText()
                                                 + " " + d.path("applicationType").asText()));
        // The level is expected from the line prefix, INFO for "INFO:" and WARN for "WARNING:",
        // while the unprefixed stderr line becomes ERROR; every line is expected to be marked as a
        // customer application.
        assertThat(rows).containsExactlyInAnyOrder(
                "shop-web INFO customer", "billing WARN customer", "billing ERROR customer");
        // Every ingested line is also written to the capture file.
        assertThat(captured()).filteredOn(line -> line.contains(marker)).hasSize(3);

        // 201 entries, one more than the 200 the route accepts in a batch, so the request is
        // refused with status 400.
        String tooMany = JsonUtils.asJson(IntStream.range(0, 201)
                .mapToObj(i -> Map.of("application", "shop-web", "line", "line " + i)).toList());
        HttpResponse<String> refused = post("/logs/local/application-logs", tooMany);
        assertThat(refused.statusCode()).isEqualTo(400);
        assertThat(refused.body()).contains("At most 200");
    }

    @Test
    void reportsHeapAndStorageStatus() {
        // A GET with no body; the status answer gives heap sizes and storage details.
        HttpResponse<String> response = send("GET", "/logs/local/status", null);
        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode status = JsonUtils.readTree(response.body());
        assertThat(status.path("heapUsedBytes").asLong()).isPositive();
        assertThat(status.path("heapMaxBytes").asLong()).isPositive();
        assertThat(status.path("storage").has("records")).isTrue();
    }

    @Test
    void tracksEverySourceNamespaceDropsTheMonitorsOwnClientAndCaptures() {
        // A tracker configuration exists for the shop namespace's error messages with a fetch size
        // of 200, showing that each listed source namespace is tracked and not only public.
        TrackingConfiguration shopErrors = Norveto.queryAndWait(
                new GetTrackingConfiguration(new TrackingConfigurationId("tracker:shop:error:default:live")));
        assertThat(shopErrors.targetNamespace()).isEqualTo("shop");
        assertThat(shopErrors.fetchSize()).isEqualTo(200);

        String marker = UUID.randomUUID().toString();
        appendError("public", "billing", "public " + marker);
        // "dev-auditlog" is the service's own NORVETO_APPLICATION_NAME, so this message is
        // expected to be dropped.
        appendError("shop", "dev-auditlog", "own " + marker);
        appendError("shop", "shop-web", "shop " + marker);

        JsonNode found = await(() -> search("{\"@class\":\"SearchLog\",\"messageTypes\":[\"ERROR\"],\"term\":\""
                                            + marker + "\"}"), r -> r.path("totalCount").asInt() >= 2);
        List<String> clients = new ArrayList<>();
        found.path("data").forEach(d -> clients.add(d.path("metadata").path("$clientName").asText()));
        assertThat(clients).containsExactlyInAnyOrder("billing", "shop-web");
        // The capture holds the two kept messages and not the dropped one.
        assertThat(captured()).filteredOn(line -> line.contains(marker)).hasSize(2)
                .noneMatch(line -> line.contains("own " + marker));
    }

    private static void appendError(String namespace, String clientName, String reason) {
        // Only level, errorMessage and $clientName are set, which is enough for the message to be
        // searched, captured or dropped by client name.
        assertThat(append(Map.of("namespace", namespace, "messageType", "ERROR", "payloadType", "com.acme.Failure",
                                 "payload", Map.of("reason", reason),
                                 "metadata", Map.of("level", "ERROR", "errorMessage", reason,
                                                    "$clientName", clientName))).statusCode()).isEqualTo(200);
    }

    // Asserts status 200 and returns the parsed JSON, so callers can read totalCount and data
    // directly.
    private static JsonNode search(String request) {
        HttpResponse<String> response = post("/logs/search", request);
        assertThat(response.statusCode()).isEqualTo(200);
        return JsonUtils.readTree(response.body());
    }

    private static List<String> captured() {
        try {
            // A missing file throws, wrapped as unchecked so the method can be called inside
            // assertion chains.
            return Files.readAllLines(CAPTURE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
