/*
 * Exercises the builder's non-local output: one live tracker per message type plus one per custom
 * topic, the backfill tracker that ends at a transition instant, and the ingest switches.
 * Configuration comes from system properties that are cleared after each test. The transition
 * fixes where the live index range starts and where a backfill ends.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.sdk.tracking.IndexUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static io.norveto.auditlog.publishers.configuration.TrackingConfigurationBuilder.isIngestEnabled;
import static io.norveto.common.MessageType.COMMAND;
import static io.norveto.common.MessageType.EVENT;
import static org.assertj.core.api.Assertions.assertThat;

class TrackingConfigurationBuilderTest {
    private static final List<String> PROPERTIES = List.of("NORVETO_APPLICATION_NAME", "AUDITLOG_CUSTOM_TOPICS",
            "TARGET_NAMESPACE", "AUDITLOG_INGEST_ENABLED", "AUDITLOG_INGEST_EVENT", "AUDITLOG_FETCH_SIZE_EVENT",
            "AUDITLOG_RETENTION_DAYS_EVENT");
    /**
     * A fixed instant keeps the expected min and max indexes, and the base-36 consumer suffix,
     * reproducible.
     */
    private static final Instant TRANSITION = Instant.parse("2026-12-01T00:00:00Z");

    private final TrackingConfigurationBuilder builder = new TrackingConfigurationBuilder(new IndexRangeCalculator());

    @AfterEach
    void clearProperties() {
        PROPERTIES.forEach(System::clearProperty);
    }

    @Test
    void buildsOneLiveConfigurationPerTypeAndCustomTopic() {
        System.setProperty("NORVETO_APPLICATION_NAME", "app");
        System.setProperty("TARGET_NAMESPACE", "tenant");
        // The list accepts both double and single quotes and a trailing empty entry. The slash in
        // orders/eu becomes an underscore in the tracker id, as the expected orders_eu shows.
        System.setProperty("AUDITLOG_CUSTOM_TOPICS", "[\"orders/eu\", 'audit', ]");
        System.setProperty("AUDITLOG_FETCH_SIZE_EVENT", "50");

        List<TrackingConfiguration> configurations = builder.buildAllConfigurations(false, TRANSITION);

        // Eleven ids: the nine standard types plus the two custom topics, all in live mode.
        assertThat(configurations).extracting(c -> c.id().getFunctionalId()).containsExactlyInAnyOrder(
                "tracker:tenant:command:default:live", "tracker:tenant:event:default:live",
                "tracker:tenant:query:default:live", "tracker:tenant:result:default:live",
                "tracker:tenant:error:default:live", "tracker:tenant:metrics:default:live",
                "tracker:tenant:schedule:default:live", "tracker:tenant:webrequest:default:live",
                "tracker:tenant:webresponse:default:live", "tracker:tenant:custom:orders_eu:live",
                "tracker:tenant:custom:audit:live");
        assertThat(configurations).allSatisfy(c -> {
            assertThat(c.consumerName()).isEqualTo("app$live");
            assertThat(c.targetNamespace()).isEqualTo("tenant");
            // Live trackers start at the transition's index and stay open-ended.
            assertThat(c.indexRange().getMinIndex()).isEqualTo(IndexUtils.indexFromTimestamp(TRANSITION));
            assertThat(c.indexRange().getMaxIndex()).isNull();
        });
        assertThat(configurations).filteredOn(c -> c.messageType() == EVENT).singleElement()
                .extracting(TrackingConfiguration::fetchSize).isEqualTo(50);
        // Command keeps the default 8192 because only the event fetch size was overridden.
        assertThat(configurations).filteredOn(c -> c.messageType() == COMMAND).singleElement()
                .extracting(TrackingConfiguration::fetchSize).isEqualTo(8192);
    }

    @Test
    void buildsNoCustomTrackerWithoutTopicsAndNamesBackfillsByTheirEnd() {
        System.setProperty("NORVETO_APPLICATION_NAME", "app");
        System.setProperty("AUDITLOG_RETENTION_DAYS_EVENT", "30");

        // With a null transition, the live ranges have no lower bound.
        assertThat(builder.buildAllConfigurations(false, null))
                .hasSize(9).allSatisfy(c -> assertThat(c.indexRange().getMinIndex()).isNull());
        // With no TARGET_NAMESPACE set, the namespace falls back to public, as the expected id
        // shows.
        TrackingConfiguration backfill = builder.buildConfigurations(EVENT, true, TRANSITION).getFirst();
        long maxIndex = IndexUtils.indexFromTimestamp(TRANSITION);
        assertThat(backfill.id().getFunctionalId()).isEqualTo("tracker:public:event:default:backfill");
        // The suffix is the end index in base 36, so a backfill ending at another transition gets
        // a consumer name of its own.
        assertThat(backfill.consumerName()).isEqualTo("app$backfill-" + Long.toString(maxIndex, 36));
        // The backfill reaches back the configured 30 retention days and ends at the index where
        // the live range begins.
        assertThat(backfill.indexRange().getMinIndex())
                .isEqualTo(IndexUtils.indexFromTimestamp(TRANSITION.minus(Duration.ofDays(30))));
        assertThat(backfill.indexRange().getMaxIndex()).isEqualTo(maxIndex);
    }

    @Test
    void switchesIngestOffForAllTypesOrOne() {
        System.setProperty("NORVETO_APPLICATION_NAME", "app");
        System.setProperty("AUDITLOG_INGEST_EVENT", "false");
        assertThat(isIngestEnabled(EVENT)).isFalse();
        assertThat(isIngestEnabled(COMMAND)).isTrue();
        // A switched-off type still gets a configuration, only with enabled false.
        assertThat(builder.buildConfigurations(EVENT, false, null).getFirst().enabled()).isFalse();

        // The global switch turns off command too, even though command has no per-type property.
        System.setProperty("AUDITLOG_INGEST_ENABLED", "false");
        assertThat(isIngestEnabled(COMMAND)).isFalse();
    }
}
