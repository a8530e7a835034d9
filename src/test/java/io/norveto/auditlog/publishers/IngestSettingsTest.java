/*
 * Starts the whole service with METRICS ingest off and the trackers reset to a transition time. It
 * then appends CUSTOM messages on both sides of that time and one METRICS message, and counts
 * search hits by term. Messages before the transition time and every METRICS message must stay
 * unsearchable, and the metrics tracker configuration must read as disabled.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.Auditlog;
import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.publishers.configuration.GetTrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfigurationId;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A service with METRICS ingest switched off and its trackers reset to a transition time.
 */
@DirtiesContext
@SpringBootTest(classes = Auditlog.class, properties = {
        "AUDITLOG_PUBLISHER=testserver", "NORVETO_APPLICATION_NAME=auditlog-test", "NORVETO_WEB_PORT=0",
        "AUDITLOG_CUSTOM_TOPICS=orders", "AUDITLOG_INGEST_METRICS=false", "TRANSITION_TIME=2020-01-01T00:00:00Z",
        "AUDITLOG_RESET_TO_TRANSITION_TIME=true", "AUDITLOG_RETENTION=P36500D"})
class IngestSettingsTest extends ServiceTest {

    // Appends a raw message on the orders topic with an empty payload, so the payload type's short
    // name is the only thing a term search can find.
    private static void append(String type, String payloadType, String timestamp) {
        append(Map.of("messageType", type, "topic", "orders", "payloadType", payloadType, "payload", Map.of(),
                      "metadata", Map.of("$clientName", "settings"), "timestamp", timestamp));
    }

    // Builds the SearchLog body by string concatenation; types must already be a JSON array
    // literal, and only totalCount is read back.
    private static int count(String types, String term) {
        return JsonUtils.readTree(post("/logs/search", "{\"@class\":\"SearchLog\",\"messageTypes\":" + types
                + ",\"term\":\"" + term + "\"}").body()).get("totalCount").asInt();
    }

    @Test
    void startsTheTrackersAtTheTransitionTimeAndSkipsADisabledType() {
        // Timestamped before the transition time, so the reset trackers must never ingest it.
        append("CUSTOM", "com.acme.Before", "2019-12-31T23:00:00Z");
        append("CUSTOM", "com.acme.After", "2020-01-01T01:00:00Z");
        append("METRICS", "com.acme.Metric", "2020-01-01T01:00:00Z");
        append("CUSTOM", "com.acme.Later", "2020-01-01T02:00:00Z");

        // Only the last-appended message is awaited; the checks that follow without waiting assume
        // the earlier appends are processed by then.
        assertThat(await(() -> count("[\"CUSTOM\"]", "Later"), n -> n == 1)).isEqualTo(1);
        assertThat(count("[\"CUSTOM\"]", "After")).isEqualTo(1);
        assertThat(count("[\"CUSTOM\"]", "Before")).isZero();
        // METRICS ingest is off, so even an explicit request for that type finds nothing.
        assertThat(count("[\"METRICS\",\"CUSTOM\"]", "Metric")).isZero();
        // The live metrics tracker configuration must report disabled, not merely be idle.
        assertThat(Norveto.queryAndWait(new GetTrackingConfiguration(
                new TrackingConfigurationId("tracker:public:metrics:default:live"))).enabled()).isFalse();
    }
}
