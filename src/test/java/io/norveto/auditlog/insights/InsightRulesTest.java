/*
 * Unit tests for the insight rules that run without starting the service. They cover binning and
 * merging ApplicationMetrics windows, and building a consumer summary from a Micrometer registry
 * and reading it back from JSON. They also cover choosing a time resolution from a query span,
 * normalizing web-request payload types, and the two system properties that gate monitoring
 * writes. Helpers build one-minute windows for application "billing" and compressed HdrHistogram
 * bytes.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.insights.api.ApplicationMetrics;
import io.norveto.auditlog.insights.api.ConsumerMetrics;
import io.norveto.auditlog.insights.api.ConsumerTrackerSummary;
import io.norveto.auditlog.insights.api.GetApplicationMetrics;
import io.norveto.auditlog.insights.api.HandlerMetrics;
import io.norveto.auditlog.insights.api.PayloadMetrics;
import io.norveto.auditlog.insights.api.TimeResolution;
import io.norveto.auditlog.runtime.ConditionalOnMonitoringWrites;
import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.HdrHistogram.DoubleHistogram;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotationMetadata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

class InsightRulesTest {
    /**
     * 10:37 lies on neither a quarter-hour nor an hour boundary, so every bin visibly moves the
     * start.
     */
    private static final Instant T = Instant.parse("2025-03-04T10:37:00Z");

    @Test
    void binsSnapTheWindowAndPickTheCollectionByItsLength() {
        // The window runs from 10:37 to 10:38. Binning by 15 minutes of the hour gives 10:30 to
        // 10:45.
        ApplicationMetrics minute = window(T, consumer("orders", summary(1, 2, 3, null)), List.of());
        assertThat(minute.getCollection()).isEqualTo(ApplicationMetrics.APPLICATION_MINUTE);
        ApplicationMetrics quarter = minute.bin(ChronoField.MINUTE_OF_HOUR, 15);
        assertThat(List.of(quarter.getStart(), quarter.getEnd())).containsExactly(
                Instant.parse("2025-03-04T10:30:00Z"), Instant.parse("2025-03-04T10:45:00Z"));
        assertThat(quarter.getCollection()).isEqualTo(ApplicationMetrics.APPLICATION_QUARTER_HOUR);
        // The summary began with a null observedAt. After binning it holds 10:38, the end of the
        // minute window, not 10:45.
        assertThat(quarter.getConsumers().getFirst().getTrackerSummary().getObservedAt()).isEqualTo(minute.getEnd());
        ApplicationMetrics hour = quarter.bin(ChronoUnit.HOURS);
        assertThat(hour.getStart()).isEqualTo(Instant.parse("2025-03-04T10:00:00Z"));
        assertThat(hour.getCollection()).isEqualTo(ApplicationMetrics.APPLICATION_HOUR);
        // Binning the quarter into an hour still keeps 10:38, not the hour's end.
        assertThat(hour.getConsumers().getFirst().getTrackerSummary().getObservedAt()).isEqualTo(minute.getEnd());
        assertThat(minute.bin(ChronoUnit.DAYS).getCollection()).isEqualTo(ApplicationMetrics.APPLICATION_DAY);
        // A 30-minute window matches no collection, so asking for one throws.
        ApplicationMetrics halfHour = minute.toBuilder().end(T.plus(Duration.ofMinutes(30))).build();
        assertThatThrownBy(halfHour::getCollection).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void mergesConsumersHandlersAndHistogramsByTheirIds() {
        // In both windows orders handles 2 calls at 5 ms with lag 10 at T, and 6 calls at 1 ms
        // with lag 4 a minute earlier. The merge gives 8 calls, an average of (2·5 + 6·1) / 8 = 2,
        // and a maximum of 5.
        ApplicationMetrics first = window(T, consumer("orders", summary(2, 5, 10, T)), List.of(handler(2, 5, 8)));
        ApplicationMetrics next = window(T, consumer("orders", summary(6, 1, 4, T.minusSeconds(60))),
                                         List.of(handler(6, 1, 2)));
        // payments appears only in the second window, and after merging it follows orders.
        next = next.toBuilder().consumers(List.of(next.getConsumers().getFirst(),
                                                  consumer("payments", summary(1, 1, 1, null)))).build();
        ApplicationMetrics merged = first.merge(next);
        assertThat(merged.getConsumers()).extracting(ConsumerMetrics::getConsumer).containsExactly("orders", "payments");
        ConsumerTrackerSummary orders = merged.getConsumers().getFirst().getTrackerSummary();
        // Both lags are 10, the values of the summary observed at T. That summary is both the
        // later one and the one with the larger lag.
        assertThat(List.of(orders.getHandleCount(), orders.getLagMsStart(), orders.getLagMsEnd()))
                .containsExactly(8L, 10L, 10L);
        assertThat(orders.getHandleDurationAvgMs()).isEqualTo(2);
        assertThat(orders.getHandleDurationMaxMs()).isEqualTo(5);
        assertThat(orders.getObservedAt()).isEqualTo(T);
        // Merging in the reverse order also keeps T, the later observation time.
        assertThat(next.getConsumers().getFirst().merge(first.getConsumers().getFirst()).getTrackerSummary()
                           .getObservedAt()).isEqualTo(T);
        PayloadMetrics payload = merged.getHandlers().getFirst().payloads().getFirst();
        // Counts 2 and 6 give 8, one error each gives 2, the average is 2, and the maximum is
        // max(8, 2) = 8.
        assertThat(List.of(payload.handleCount(), payload.errorCount())).containsExactly(8L, 2L);
        assertThat(List.of(payload.durationAvgMs(), payload.durationMaxMs())).containsExactly(2.0, 8.0);
        DoubleHistogram histogram = InsightMetricsUtils.deserializeHistogram(payload.durationHistogram());
        // The histograms held 2 values of 8 and 6 values of 1, so the merged one counts 8.
        assertThat(histogram.getTotalCount()).isEqualTo(8);
        byte[] some = histogram(1, 3);
        // A null or empty side returns the other array itself. An empty list, or a mapper that
        // returns null, yields an empty array.
        assertThat(InsightMetricsUtils.mergeHistograms(null, some)).isSameAs(some);
        assertThat(InsightMetricsUtils.mergeHistograms(some, InsightMetricsUtils.EMPTY_HISTOGRAM)).isSameAs(some);
        assertThat(InsightMetricsUtils.mergeHistograms(List.<byte[]>of(), b -> b)).isEmpty();
        assertThat(InsightMetricsUtils.mergeHistograms(List.of("no histogram"), s -> null)).isEmpty();
        // Items are keyed by their first character. "b1" and "b2" are combined into "b1b2", and
        // the others keep their order.
        assertThat(InsightMetricsUtils.mergeLists(List.of("a1", "b1"), List.of("b2", "c1"), (x, y) -> x + y,
                                                  s -> s.charAt(0))).containsExactly("a1", "b1b2", "c1");
    }

    @Test
    void trackerStatsTravelThroughConsumerMetricsAndBackFromStoredJson() {
        // Two trackers of consumer orders. The messageType tag of t2 is quoted, yet the summary
        // still reports EVENT.
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        Tags t1 = Tags.of("$consumer", "orders", "$tracker", "t1", "messageType", "EVENT");
        Tags t2 = Tags.of("$consumer", "orders", "$tracker", "t2", "messageType", "\"EVENT\"");
        registry.counter("tracker.readCount", t1).increment(3);
        registry.counter("tracker.readCount", t2).increment();
        registry.timer("tracker.readDuration", t1).record(Duration.ofMillis(2));
        registry.timer("tracker.readDuration", t2).record(Duration.ofMillis(10));
        registry.gauge("tracker.lagStart", t1, 40);
        registry.gauge("tracker.lagStart", t2, 70);
        registry.timer("payload.duration", t1.and("$handler", "h")).record(Duration.ofMillis(4));
        registry.timer("payload.duration", t2.and("$handler", "h")).record(Duration.ofMillis(12));
        registry.counter("payload.errorCount", t2.and("$handler", "h")).increment();
        // Reads are 3 + 1 = 4, handle calls 1 + 1 = 2, and there is one error.
        List<Meter> meters = registry.getMeters();
        Instant end = T.plusSeconds(60);
        ConsumerMetrics consumer = ConsumerMetrics.fromMeters(new ApplicationId("billing", "b"), meters, end)
                .getFirst();
        ConsumerTrackerSummary summary = consumer.getTrackerSummary();
        assertThat(List.of(summary.getReadCount(), summary.getHandleCount(), summary.getErrorCount()))
                .containsExactly(4L, 2L, 1L);
        // The gauges were 40 and 70, and the summary keeps 70.
        assertThat(summary.getLagMsStart()).isEqualTo(70);
        // Handle calls of 4 ms and 12 ms, one each, give an average of 8 and a maximum of 12.
        assertThat(List.of(summary.getHandleDurationAvgMs(), summary.getHandleDurationMaxMs()))
                .containsExactly(8.0, 12.0);
        // 4 equals (3·2 + 1·10) / 4: the read means are weighted by the trackers' read counts 3
        // and 1, not averaged plainly to 6.
        assertThat(summary.getReadDurationAvgMs()).isEqualTo(4);
        assertThat(summary.getObservedAt()).isEqualTo(end);
        assertThat(consumer.getMessageType()).isEqualTo(MessageType.EVENT);
        // The JSON round trip through JsonUtils must give an object equal to the original,
        // histogram bytes included.
        ConsumerMetrics stored = JsonUtils.fromJson(JsonUtils.asJson(consumer), ConsumerMetrics.class);
        assertThat(stored).isEqualTo(consumer);
    }

    @Test
    void resolutionFollowsTheSpanUnlessOneIsGiven() {
        // Spans up to 60 minutes give minute, up to 6 hours quarter_hour, 7 hours hour, and 49
        // hours day. A negative span gives minute.
        assertThat(resolution(Duration.ofMinutes(60))).isEqualTo(TimeResolution.minute);
        assertThat(resolution(Duration.ofMinutes(61))).isEqualTo(TimeResolution.quarter_hour);
        assertThat(resolution(Duration.ofHours(6))).isEqualTo(TimeResolution.quarter_hour);
        assertThat(resolution(Duration.ofHours(7))).isEqualTo(TimeResolution.hour);
        assertThat(resolution(Duration.ofHours(49))).isEqualTo(TimeResolution.day);
        assertThat(resolution(Duration.ofMinutes(-30))).isEqualTo(TimeResolution.minute);
        // Without a start the resolution is hour, and an explicit resolution overrides the span.
        assertThat(new GetApplicationMetrics(null, T).resolution()).isEqualTo(TimeResolution.hour);
        assertThat(new GetApplicationMetrics(T, T.plusSeconds(60), TimeResolution.day).resolution())
                .isEqualTo(TimeResolution.day);
    }

    @Test
    void normalizesOnlyAbsoluteWebRequestPayloadTypes() {
        // For a web request with an absolute URL, only the method, scheme, host and port are kept.
        // A relative path and any non-web trigger pass through unchanged.
        Metadata web = Metadata.of("$triggerType", "WEBREQUEST");
        assertThat(InsightMetricsAggregator.normalizePayloadType("GET https://api.example.com:8443/orders/1?x=2", web))
                .isEqualTo("GET https://api.example.com:8443");
        assertThat(InsightMetricsAggregator.normalizePayloadType("GET /orders/1", web)).isEqualTo("GET /orders/1");
        assertThat(InsightMetricsAggregator.normalizePayloadType("com.acme.Order https://x.y/z",
                                                                 Metadata.of("$triggerType", "EVENT")))
                .isEqualTo("com.acme.Order https://x.y/z");
    }

    @Test
    void bothSwitchesMustBeOnOrUnset() {
        // The condition is driven by system properties here. With neither set it matches, and
        // either one set to false disables it.
        var condition = new ConditionalOnMonitoringWrites.Enabled();
        var metadata = AnnotationMetadata.introspect(InsightMetricsAggregator.class);
        try {
            assertThat(condition.matches(mock(ConditionContext.class), metadata)).isTrue();
            System.setProperty("auditlog.insights.enabled", "false");
            assertThat(condition.matches(mock(ConditionContext.class), metadata)).isFalse();
            System.clearProperty("auditlog.insights.enabled");
            System.setProperty("auditlog.monitoring.writes.enabled", "false");
            assertThat(condition.matches(mock(ConditionContext.class), metadata)).isFalse();
        } finally {
            // Both properties are cleared even when an assertion fails, because they are JVM-wide.
            System.clearProperty("auditlog.insights.enabled");
            System.clearProperty("auditlog.monitoring.writes.enabled");
        }
    }

    /**
     * The span is measured from T.
     */
    private static TimeResolution resolution(Duration span) {
        return new GetApplicationMetrics(T, T.plus(span)).resolution();
    }

    /**
     * Every window lasts exactly one minute from start.
     */
    private static ApplicationMetrics window(Instant start, ConsumerMetrics consumer, List<HandlerMetrics> handlers) {
        return ApplicationMetrics.builder().application("billing").start(start).end(start.plusSeconds(60))
                .consumers(List.of(consumer)).handlers(handlers).build();
    }

    private static ConsumerMetrics consumer(String name, ConsumerTrackerSummary summary) {
        return ConsumerMetrics.builder().application("billing").consumer(name).messageType(MessageType.EVENT)
                .trackerSummary(summary).build();
    }

    /**
     * The maximum equals the average and the start lag equals the end lag, so one argument sets
     * each pair.
     */
    private static ConsumerTrackerSummary summary(long handleCount, double avgMs, long lag, Instant observedAt) {
        return ConsumerTrackerSummary.builder().handleCount(handleCount).handleDurationAvgMs(avgMs)
                .handleDurationMaxMs(avgMs).lagMsStart(lag).lagMsEnd(lag).observedAt(observedAt).build();
    }

    /**
     * Each handler records one error. A count of 2 gets a histogram of 8 ms values and any other
     * count gets 1 ms values, so the merge results can be told apart.
     */
    private static HandlerMetrics handler(long count, double avgMs, double maxMs) {
        return HandlerMetrics.builder().application("billing").handler("h").consumer("orders").payloads(List.of(
                PayloadMetrics.builder().type("com.acme.Order").messageType(MessageType.EVENT).handleCount(count)
                        .errorCount(1).durationAvgMs(avgMs).durationMaxMs(maxMs)
                        .durationHistogram(histogram(count == 2 ? 8 : 1, count)).build())).build();
    }

    private static byte[] histogram(double value, long count) {
        // Two significant decimal digits. The compressed encoding is copied out after flip, which
        // limits the buffer to the bytes written.
        DoubleHistogram histogram = new DoubleHistogram(2);
        histogram.recordValueWithCount(value, count);
        ByteBuffer buffer = ByteBuffer.allocate(histogram.getNeededByteBufferCapacity());
        histogram.encodeIntoCompressedByteBuffer(buffer);
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
