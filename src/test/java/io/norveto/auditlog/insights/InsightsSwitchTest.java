/*
 * Checks that switching monitoring writes off keeps the insights side out of the Spring context.
 * None of the aggregator, rollup or backfill beans may exist. Metrics appended for two minutes
 * must give an empty insights answer, and the minute collection must stay empty. The system
 * property is set when the class is initialised and cleared after all tests, because system
 * properties are shared by the whole JVM.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.insights.api.ApplicationMetrics;
import io.norveto.sdk.Norveto;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The switch is a system property: conditions are evaluated while the components are scanned, before the
 * stand-in sees the test's Spring properties.
 */
class InsightsSwitchTest extends ServiceTest {
    static {
        // Set here and not as a Spring test property, so the value is already in place when the
        // bean conditions are evaluated.
        System.setProperty("auditlog.monitoring.writes.enabled", "false");
    }

    @Autowired
    ApplicationContext context;

    @AfterAll
    static void clearSwitch() {
        System.clearProperty("auditlog.monitoring.writes.enabled");
    }

    @Test
    void monitoringWritesSwitchedOffStartNoPartOfInsights() {
        // Each of the three insights components must be absent, not merely idle.
        assertThat(context.getBeanNamesForType(InsightMetricsAggregator.class)).isEmpty();
        assertThat(context.getBeanNamesForType(ApplicationMetricsRollup.class)).isEmpty();
        assertThat(context.getBeanNamesForType(ApplicationMetricTimelineBackfill.class)).isEmpty();
        // The two timestamps are one minute apart, so a running aggregator would have produced two
        // minute windows.
        for (String timestamp : new String[]{"2025-03-04T10:00:00Z", "2025-03-04T10:01:00Z"}) {
            append(Map.of("namespace", "public", "messageType", "METRICS", "timestamp", timestamp,
                          "payloadType", "io.norveto.common.api.tracking.Read",
                          "payload", Map.of("consumer", "orders", "trackerId", "t1"),
                          "metadata", Map.of("$clientName", "billing")));
        }
        // The queried span of ten minutes covers both messages, so an empty JSON array shows that
        // no window was built.
        assertThat(post("/logs/insights", """
                {"@class":"GetApplicationMetrics","start":"2025-03-04T10:00:00Z","end":"2025-03-04T10:10:00Z"}""")
                           .body()).isEqualTo("[]");
        // Also checks storage directly, in case the query route answered empty for another reason.
        assertThat(Norveto.search(ApplicationMetrics.APPLICATION_MINUTE).count()).isZero();
    }
}
