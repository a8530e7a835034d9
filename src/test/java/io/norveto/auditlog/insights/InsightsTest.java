/*
 * Feeds one shared set of METRICS messages into the public log, then checks the insights pipeline
 * built from them. It covers minute windows with per-consumer tracker summaries, rollups into
 * quarter-hour, hour and day windows, answers to GetApplicationMetrics, and the one-off backfill
 * of timeline summaries. The feed runs in the first @BeforeEach call only. Aggregation is
 * asynchronous, so every test first awaits the state it needs instead of relying on test order.
 * All times are offsets from BASE given as minute and second, and log indexes are derived from
 * those same timestamps.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.insights.api.ApplicationMetricSummary;
import io.norveto.auditlog.insights.api.ApplicationMetrics;
import io.norveto.auditlog.insights.api.ConsumerTrackerSummary;
import io.norveto.auditlog.insights.api.HandlerMetrics;
import io.norveto.auditlog.insights.api.PayloadMetrics;
import io.norveto.common.MessageType;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.IndexUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.core.type.TypeReference;

import org.assertj.core.api.InstanceOfAssertFactories;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Two applications publish metrics over three minutes, then one in a later minute. */
class InsightsTest extends ServiceTest {
    /**
     * Every fed timestamp is BASE plus minute * 60 plus second seconds, for example at(3, 10) is
     * 10:03:10.
     */
    private static final Instant BASE = Instant.parse("2025-03-04T10:00:00Z");
    private static final String SDK = "io.norveto.sdk.tracking.metrics.";
    private static final String TRACKING = "io.norveto.common.api.tracking.";
    /**
     * Static because JUnit creates a fresh instance per test method, so an instance field would
     * refeed before every test.
     */
    private static boolean fed;

    @BeforeEach
    void feed() {
        if (fed) {
            return;
        }
        fed = true;
        // Billing minute 3 has one read at 10:03:01, a read result of 20 ms at 10:03:02, handles
        // of 10 and 30 ms, and a processed batch of 2 taking 50 ms (50_000_000 ns).
        metric(3, 1, TRACKING + "Read", Map.of("consumer", "orders", "trackerId", "t1", "messageType", "EVENT"),
               Map.of("$clientName", "billing"));
        metric(3, 2, TRACKING + "ReadResult$Metric", Map.of("consumer", "orders", "trackerId", "t1", "messageBatch",
                Map.of("segment", List.of(0, 128), "caughtUp", true, "lastIndex", index(3, 0))),
               Map.of("$clientName", "billing", "$consumer", "orders", "$tracker", "t1", "messageType", "EVENT",
                      "msDuration", "20"));
        handle(3, 3, "billing", "c1", 10, false);
        handle(3, 4, "billing", "c1", 30, false);
        metric(3, 5, SDK + "ProcessBatchEvent", Map.of("consumer", "orders", "trackerId", "t1", "messageType",
                "EVENT", "batchSize", 2, "nanosecondDuration", 50_000_000), Map.of("$clientName", "billing"));
        // The only handle with an exceptional result, which gives the shipping minute-3 window its
        // single error.
        handle(3, 10, "shipping", "c1", 5, true);
        // Over minutes 3 to 5, billing handles take 10, 30, 20, 60 and 40 ms (5 handles, 160 ms in
        // total, max 60 ms), and shipping handles take 5, 15 and 10 ms.
        handle(4, 1, "billing", "c1", 20, false);
        handle(4, 2, "billing", "c2", 60, false);
        handle(4, 3, "shipping", "c1", 15, false);
        handle(5, 1, "billing", "c1", 40, false);
        // No client here, so the message is sent without $clientId and $triggerType.
        handle(5, 3, "shipping", null, 10, false);
        metric(5, 2, TRACKING + "DisconnectTracker", Map.of("consumer", "orders", "trackerId", "t1",
                "messageType", "EVENT"), Map.of("$clientName", "billing"));
        // This read lies minutes after the rest of the feed, beyond the minutes the tests inspect.
        metric(8, 0, TRACKING + "Read", Map.of("consumer", "orders", "trackerId", "t1", "messageType", "EVENT"),
               Map.of("$clientName", "billing"));
    }

    @Test
    void aggregatesMinuteWindowsWithTheirSummariesAndStoresThePosition() {
        // Waits for billing's last fed minute (10:05) before reading its first minute.
        await(() -> stored(ApplicationMetrics.APPLICATION_MINUTE, "billing", at(5, 0)), Optional::isPresent);
        ApplicationMetrics first = stored(ApplicationMetrics.APPLICATION_MINUTE, "billing", at(3, 0)).orElseThrow();
        assertThat(first.getConsumers()).singleElement().satisfies(c -> {
            assertThat(c.getMessageType()).isEqualTo(MessageType.EVENT);
            assertThat(c.getLastRead()).isEqualTo(at(3, 1));
            ConsumerTrackerSummary summary = c.getTrackerSummary();
            // The summary is observed at 10:04, the end of the 10:03 window.
            assertThat(summary.getObservedAt()).isEqualTo(at(4, 0));
            // One read, a processing count of 2 taken from the batch size, and two handles.
            assertThat(List.of(summary.getReadCount(), summary.getProcessingCount(), summary.getHandleCount()))
                    .containsExactly(1L, 2L, 2L);
            // A read average of 20 ms plus a processing average of 50 ms gives 70.
            assertThat(summary.getReadDurationAvgMs() + summary.getProcessingDurationAvgMs()).isEqualTo(70);
            assertThat(summary.getLagMsStart()).isPositive();
            // The stored histogram holds exactly the two handle durations of this minute.
            assertThat(InsightMetricsUtils.deserializeHistogram(summary.getHandleDurationHistogram()).getTotalCount())
                    .isEqualTo(2);
        });
        // The two handles of 10 and 30 ms give an average of (10 + 30) / 2 = 20 and a maximum of
        // 30.
        assertThat(first.getHandleDurationAvgMs()).isEqualTo(20);
        assertThat(first.getHandleDurationMaxMs()).isEqualTo(30);
        ApplicationMetrics shipping = stored(ApplicationMetrics.APPLICATION_MINUTE, "shipping", at(3, 0)).orElseThrow();
        assertThat(shipping.getErrorCount()).isEqualTo(1);
        // The summary lives in its own collection under the window's id and must equal the summary
        // derived from the stored window.
        ApplicationMetricSummary timeline = Norveto.getDocument(
                first.getId(), ApplicationMetricSummary.collection(ApplicationMetrics.APPLICATION_MINUTE),
                ApplicationMetricSummary.class).orElseThrow();
        assertThat(timeline).isEqualTo(ApplicationMetricSummary.from(first));
        // The aggregator's stored position on the METRICS log is expected to settle at one below
        // the log index of 10:06:00.
        assertThat(await(() -> Norveto.get().localClient().forNamespace("public").getLog(MessageType.METRICS, null)
                .getPosition("AuditlogMetricsAggregator"), p -> p != null && p == index(6, 0) - 1))
                .isEqualTo(index(6, 0) - 1);
    }

    @Test
    void rollsMinuteWindowsUpIntoQuarterHourHourAndDay() {
        // Quarter-hour and hour bins containing 10:03–10:05 start at BASE, while the day bin
        // starts at midnight UTC.
        for (var bin : Map.of(ApplicationMetrics.APPLICATION_QUARTER_HOUR, BASE, ApplicationMetrics.APPLICATION_HOUR,
                              BASE, ApplicationMetrics.APPLICATION_DAY, Instant.parse("2025-03-04T00:00:00Z")).entrySet()) {
            String collection = bin.getKey();
            // Awaits until all five billing handles from minutes 3 to 5 are rolled into the bin.
            ApplicationMetrics billing = await(() -> stored(collection, "billing", bin.getValue()),
                                               m -> m.isPresent() && m.get().getHandleCount() == 5).orElseThrow();
            // 160 ms over 5 handles gives an average of 32, and the 60 ms handle at 10:04:02 is
            // the maximum.
            assertThat(billing.getHandleDurationAvgMs()).isEqualTo(32);
            assertThat(billing.getHandleDurationMaxMs()).isEqualTo(60);
            assertThat(billing.getConsumers()).singleElement().satisfies(c -> {
                assertThat(List.of(c.getReadCount(), c.getProcessingCount())).containsExactly(1L, 2L);
                // The rolled-up tracker summary is observed at 10:06, the end of the last rolled
                // minute 10:05.
                assertThat(c.getTrackerSummary().getObservedAt()).isEqualTo(at(6, 0));
            });
            // All billing handles share one handler and one payload type, so its histogram count
            // equals its handle count of 5.
            assertThat(billing.getHandlers()).singleElement().extracting(HandlerMetrics::payloads)
                    .asInstanceOf(InstanceOfAssertFactories.list(PayloadMetrics.class)).singleElement()
                    .satisfies(payload -> assertThat(InsightMetricsUtils.deserializeHistogram(
                            payload.durationHistogram()).getTotalCount()).isEqualTo(payload.handleCount()).isEqualTo(5));
            assertThat(Norveto.getDocument(billing.getId(), ApplicationMetricSummary.collection(collection),
                                           ApplicationMetricSummary.class))
                    .hasValue(ApplicationMetricSummary.from(billing));
        }
    }

    @Test
    void answersGetApplicationMetricsAtTheResolutionOfItsSpan() {
        // The 180-minute query is awaited until it returns both applications, with billing's five
        // handles included.
        await(() -> query(BASE, 180, ""), w -> w.size() == 2 && w.toString().contains("handleCount=5"));
        // A one-hour span is answered with minute windows, for example billing at 10:03 and 10:05
        // and shipping at 10:04.
        assertThat(query(BASE, 60, "")).extracting(w -> w.get("application") + " " + w.get("start"))
                .contains("billing 2025-03-04T10:03:00Z", "billing 2025-03-04T10:05:00Z",
                          "shipping 2025-03-04T10:04:00Z");
        // A three-hour span is answered with quarter-hour windows ending at 10:15. Shipping's
        // three handles of 5, 15 and 10 ms average 10.0 and include one error.
        assertThat(query(BASE, 180, "")).extracting(w -> w.get("application") + " " + w.get("end") + " " + w.get("handleCount")
                                             + " " + w.get("errorCount") + " " + w.get("handleDurationAvgMs"))
                .containsExactlyInAnyOrder("billing 2025-03-04T10:15:00Z 5 0 32.0",
                                           "shipping 2025-03-04T10:15:00Z 3 1 10.0");
        // The explicit resolution takes precedence over the span, so every window ends at 11:00.
        assertThat(query(BASE, 60, "\"resolution\":\"hour\","))
                .extracting(w -> w.get("end")).containsOnly("2025-03-04T11:00:00Z");
    }

    @Test
    void backfillsMissingTimelineSummariesOnceAndMarksTheCollection() throws InterruptedException {
        // Day and hour count as complete before this test adds anything, while quarter-hour is
        // checked only after the backfill below.
        assertThat(ApplicationMetricTimelineBackfill.isComplete(ApplicationMetrics.APPLICATION_DAY)).isTrue();
        assertThat(ApplicationMetricTimelineBackfill.isComplete(ApplicationMetrics.APPLICATION_HOUR)).isTrue();
        String collection = ApplicationMetrics.APPLICATION_QUARTER_HOUR;
        // Indexed directly into the window collection, so no timeline summary exists for it until
        // the backfill writes one.
        ApplicationMetrics legacy = quarterWindow("legacy");
        Norveto.prepareIndex(legacy).collection(collection).id(legacy.getId()).indexAndWait();
        var backfill = new ApplicationMetricTimelineBackfill(Duration.ZERO);
        backfill.backfill(collection);
        assertThat(Norveto.getDocument(legacy.getId(), ApplicationMetricSummary.collection(collection),
                                       ApplicationMetricSummary.class)).hasValue(ApplicationMetricSummary.from(legacy));
        // The first run marks the collection, and the later window below shows that a marked
        // collection is not scanned again.
        assertThat(ApplicationMetricTimelineBackfill.isComplete(collection)).isTrue();
        ApplicationMetrics later = quarterWindow("later");
        Norveto.prepareIndex(later).collection(collection).id(later.getId()).indexAndWait();
        backfill.backfill(collection);
        assertThat(Norveto.getDocument(later.getId(), ApplicationMetricSummary.collection(collection),
                                       ApplicationMetricSummary.class)).isEmpty();
    }

    /**
     * Builds a 09:00–09:15 window whose consumer and application share the given name, with %1$s
     * reusing the first argument.
     */
    private static ApplicationMetrics quarterWindow(String application) {
        return JsonUtils.fromJson("""
                {"application":"%s","start":"2025-03-04T09:00:00Z","end":"2025-03-04T09:15:00Z","handlers":[],
                 "consumers":[{"application":"%1$s","consumer":"c","trackers":[{"handleCount":4,"errorCount":1,
                 "handleDurationAvgMs":2.5,"handleDurationMaxMs":4}]}]}""".formatted(application),
                                  ApplicationMetrics.class);
    }

    /**
     * When start is null, both bounds are left out. The resolution argument is either empty or a
     * JSON field with its trailing comma. Every call must answer 200 before its body is parsed
     * into plain maps.
     */
    private static List<Map<String, Object>> query(Instant start, int minutes, String resolution) {
        String period = start == null ? "" : "\"start\":\"%s\",\"end\":\"%s\",".formatted(
                start, start.plus(Duration.ofMinutes(minutes)));
        var response = post("/logs/insights", "{%s%s\"@class\":\"GetApplicationMetrics\"}".formatted(period, resolution));
        assertThat(response.statusCode()).isEqualTo(200);
        return JsonUtils.fromJson(response.body().getBytes(), new TypeReference<List<Map<String, Object>>>() {}.getType());
    }

    /**
     * Fetches every document of the collection and filters in memory by application and window
     * start.
     */
    private static Optional<ApplicationMetrics> stored(String collection, String application, Instant start) {
        return Norveto.search(collection).fetchAll(ApplicationMetrics.class).stream()
                .filter(m -> m.getApplication().equals(application) && m.getStart().equals(start)).findFirst();
    }

    /** Without a client, the message also carries no trigger type. */
    private static void handle(int minute, int second, String application, String client, long millis, boolean error) {
        // Durations are sent in nanoseconds, so 30 ms becomes 30_000_000. With a client, the
        // tracker is named after the client.
        metric(minute, second, SDK + "HandleMessageEvent",
               Map.of("consumer", "orders", "handler", "OrderHandler", "payloadType", "com.acme.Order",
                      "completed", true, "exceptionalResult", error, "nanosecondDuration", millis * 1_000_000),
               client == null ? Map.of("$clientName", application, "$consumer", "orders", "$tracker", "c1")
                       : Map.of("$clientName", application, "$clientId", client, "$consumer", "orders",
                                "$tracker", client, "$triggerType", "EVENT"));
    }

    private static void metric(int minute, int second, String payloadType, Map<String, Object> payload,
                               Map<String, String> metadata) {
        // Copied so that $applicationId can be added to maps that Map.of made immutable.
        Map<String, Object> fullMetadata = new LinkedHashMap<>(metadata);
        // Derived from $clientName, for example billing gets billing-id, unless the caller already
        // supplied one.
        fullMetadata.putIfAbsent("$applicationId", metadata.get("$clientName") + "-id");
        Map<String, Object> message = new LinkedHashMap<>(Map.of(
                "namespace", "public", "messageType", "METRICS", "payloadType", payloadType, "payload", payload,
                "metadata", fullMetadata, "timestamp", at(minute, second).toString()));
        // Each append must answer 200, so a failed feed fails the test at once instead of causing
        // a later await to time out.
        assertThat(append(message).statusCode()).isEqualTo(200);
    }

    private static Instant at(int minute, int second) {
        return BASE.plusSeconds(minute * 60L + second);
    }

    private static long index(int minute, int second) {
        // Lets tests compare stored log positions with feed times.
        return IndexUtils.indexFromTimestamp(at(minute, second));
    }
}
