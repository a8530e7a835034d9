/*
 * Tracks metrics messages from the public namespace on a single tracker. It turns read,
 * read-result, handler, completion, batch and disconnect events into counters, gauges and timers
 * in a registry covering one minute of message time. Tags combine tracker-identifying metadata
 * from the current message with tags specific to each event. The registry is created lazily from
 * the current message's index truncated to the minute. On flush its contents become application
 * metric documents, written with their summaries, and only then is the tracker position stored, so
 * an unflushed window is read again after a restart.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.insights.api.ApplicationMetrics;
import io.norveto.auditlog.runtime.ConditionalOnMonitoringWrites;
import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.tracking.DisconnectTracker;
import io.norveto.common.api.tracking.Read;
import io.norveto.common.api.tracking.ReadResult;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.Consumer;
import io.norveto.sdk.tracking.IndexUtils;
import io.norveto.sdk.tracking.Tracker;
import io.norveto.sdk.tracking.handling.HandleMetrics;
import io.norveto.sdk.tracking.metrics.CompleteMessageEvent;
import io.norveto.sdk.tracking.metrics.HandleMessageEvent;
import io.norveto.sdk.tracking.metrics.ProcessBatchEvent;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/** Aggregates Norveto message metrics from a specific namespace into one-minute application metric windows. */
@ConditionalOnMonitoringWrites("auditlog.insights.enabled")
@Slf4j
@Component
@Consumer(name = "AuditlogMetricsAggregator", singleTracker = true, storePositionManually = true,
          namespace = InsightMetricsAggregator.SOURCE_NAMESPACE)
public class InsightMetricsAggregator {
    /**
     * Must name the namespace the consumer reads, because storeTrackingPosition stores the
     * position there.
     */
    public static final String SOURCE_NAMESPACE = "public";
    /**
     * Copied into tags from the current message's metadata when present. Set.of gives no fixed
     * iteration order.
     */
    private static final Set<String> TRACKER_KEYS = Set.of(
            "messageType", "topic", InsightMetricsUtils.CORRELATION_DATA.getApplicationIdKey(),
            InsightMetricsUtils.CORRELATION_DATA.getClientNameKey(), InsightMetricsUtils.CORRELATION_DATA.getConsumerKey(),
            InsightMetricsUtils.CORRELATION_DATA.getTrackerKey(), InsightMetricsUtils.CORRELATION_DATA.getClientIdKey());

    @HandleMetrics
    void handle(Read event) {
        Iterable<Tag> tags = trackerTags(Metadata.of(
                InsightMetricsUtils.CORRELATION_DATA.getConsumerKey(), event.getConsumer(),
                InsightMetricsUtils.CORRELATION_DATA.getTrackerKey(), event.getTrackerId(),
                "messageType", event.getMessageType()));
        ensureRegistry().counter("tracker.readCount", tags).increment();
        // Gauge value is the time encoded in the message index, not wall-clock time.
        ensureRegistry().updateGauge("tracker.lastRead", tags,
                IndexUtils.millisFromIndex(DeserializingMessage.getCurrent().getIndex()));
        // Clears the flag that the DisconnectTracker handler sets to 1 for the same tags.
        ensureRegistry().updateGauge("tracker.disconnected", tags, 0);
    }

    @HandleMetrics
    void handle(ReadResult.Metric event) {
        InsightMetricsRegistry registry = ensureRegistry();
        // No event-specific tags here; the tags come only from message metadata.
        Iterable<Tag> tags = trackerTags();
        recordDuration(resultDelay(), "tracker.readDuration", tags);
        registry.updateGauge("tracker.caughtUp", tags, event.getMessageBatch().isCaughtUp() ? 1 : 0);
        // The segment array holds the range bounds, at positions 0 and 1.
        registry.updateGauge("tracker.minSegment", tags, event.getMessageBatch().getSegment()[0]);
        registry.updateGauge("tracker.maxSegment", tags, event.getMessageBatch().getSegment()[1]);
        // Without a last index, no lag is recorded for this result.
        if (event.getMessageBatch().getLastIndex() != null) {
            long trackerTime = IndexUtils.millisFromIndex(event.getMessageBatch().getLastIndex());
            // Lag is the current time minus the time in the last index; for example, now
            // 10:00:05.000 and an index time of 10:00:02.000 give 3000 ms. lagStart is set through
            // setGaugeOnce, while lagEnd is overwritten on every result.
            long lag = Norveto.currentTime().toEpochMilli() - trackerTime;
            registry.setGaugeOnce("tracker.lagStart", tags, lag);
            registry.updateGauge("tracker.lagEnd", tags, lag);
        }
    }

    @HandleMetrics
    void handle(HandleMessageEvent event, Metadata metadata) {
        // The message type comes from the $triggerType metadata rather than from the event.
        Iterable<Tag> tags = trackerTags(Metadata.of(
                InsightMetricsUtils.CORRELATION_DATA.getConsumerKey(), event.getConsumer(),
                "$handler", event.getHandler(),
                "$payload", normalizePayloadType(event.getPayloadType(), metadata),
                "messageType", metadata.get("$triggerType")));
        // Completed handling counts errors and records a duration; an incomplete one only
        // increments asyncCount and records no duration.
        if (event.isCompleted()) {
            if (event.isExceptionalResult()) {
                ensureRegistry().counter("payload.errorCount", tags).increment();
            }
            recordDuration(Duration.ofNanos(event.getNanosecondDuration()), "payload.duration", tags);
        } else {
            ensureRegistry().counter("payload.asyncCount", tags).increment();
        }
    }

    @HandleMetrics
    void handle(CompleteMessageEvent event, Metadata metadata) {
        // Same tags as for HandleMessageEvent, so both events feed the same errorCount and
        // duration series.
        Iterable<Tag> tags = trackerTags(Metadata.of(
                InsightMetricsUtils.CORRELATION_DATA.getConsumerKey(), event.getConsumer(),
                "$handler", event.getHandler(),
                "$payload", normalizePayloadType(event.getPayloadType(), metadata),
                "messageType", metadata.get("$triggerType")));
        if (event.isExceptionalResult()) {
            ensureRegistry().counter("payload.errorCount", tags).increment();
        }
        recordDuration(Duration.ofNanos(event.getNanosecondDuration()), "payload.duration", tags);
    }

    /** Groups web request handlers by method and absolute URI authority instead of by individual request path. */
    static String normalizePayloadType(String payloadType, Metadata metadata) {
        try {
            // Other trigger types keep their payload type unchanged.
            if (!MessageType.WEBREQUEST.name().equals(metadata.get("$triggerType"))) {
                return payloadType;
            }
            String[] parts = payloadType.split(" ", 2);
            URI uri = URI.create(parts[1]);
            // A relative target such as "/users/42" has no authority, so the input is returned as
            // it is.
            if (!uri.isAbsolute()) {
                return payloadType;
            }
            return "%s %s://%s".formatted(parts[0], uri.getScheme(), uri.getAuthority());
        } catch (RuntimeException ignored) {
            return payloadType;
        }
    }

    @HandleMetrics
    void handle(ProcessBatchEvent event) {
        Iterable<Tag> tags = trackerTags(Metadata.of(
                InsightMetricsUtils.CORRELATION_DATA.getConsumerKey(), event.getConsumer(),
                InsightMetricsUtils.CORRELATION_DATA.getTrackerKey(), event.getTrackerId(),
                "messageType", event.getMessageType(), "topic", event.getTopic()));
        // Counts messages in the batch, not batches.
        ensureRegistry().counter("tracker.processingCount", tags).increment(event.getBatchSize());
        recordDuration(Duration.ofNanos(event.getNanosecondDuration()), "tracker.processingDuration", tags);
    }

    @HandleMetrics
    void handle(DisconnectTracker event) {
        Iterable<Tag> tags = trackerTags(Metadata.of(
                InsightMetricsUtils.CORRELATION_DATA.getConsumerKey(), event.getConsumer(),
                InsightMetricsUtils.CORRELATION_DATA.getTrackerKey(), event.getTrackerId(),
                "messageType", event.getMessageType()));
        ensureRegistry().updateGauge("tracker.disconnected", tags, 1);
    }

    /**
     * A null duration records nothing. Micrometer returns the already registered timer for the
     * same name and tags, so repeated calls add to one timer.
     */
    void recordDuration(@Nullable Duration duration, String name, Iterable<Tag> tags) {
        if (duration != null) {
            Timer.builder(name).tags(tags).publishPercentileHistogram()
                    .register(ensureRegistry().getDelegate()).record(duration);
        }
    }

    /**
     * Reads msDuration as milliseconds; returns null when the metadata has no such entry.
     */
    static Duration resultDelay() {
        return DeserializingMessage.getCurrent().getMetadata().getOptionally("msDuration", Long.class)
                .map(Duration::ofMillis).orElse(null);
    }

    static Iterable<Tag> trackerTags() {
        return trackerTags(Metadata.empty());
    }

    /**
     * Metadata keys come first, and additional tags with the same key replace them. An additional
     * tag with a null value is left out.
     */
    static Iterable<Tag> trackerTags(Metadata additionalTags) {
        // Insertion order keeps metadata tags first, followed by additional ones.
        Map<String, String> tags = new LinkedHashMap<>();
        var currentMessage = DeserializingMessage.getCurrent();
        TRACKER_KEYS.forEach(key -> currentMessage.getMetadata().getOptionally(key).ifPresent(v -> tags.put(key, v)));
        additionalTags.getEntries().forEach((key, value) -> Optional.ofNullable(value).ifPresent(v -> tags.put(key, v)));
        // The LinkedHashSet keeps that order and drops any duplicate tags.
        return tags.entrySet().stream()
                .map(e -> Tag.of(e.getKey(), Objects.toString(e.getValue())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Reuses the active registry. Otherwise it starts one at the message's minute: an index time
     * of 12:03:41.250 gives a window from 12:03 to 12:04, flushed through flush.
     */
    InsightMetricsRegistry ensureRegistry() {
        return Optional.ofNullable(InsightMetricsRegistry.current()).orElseGet(() -> {
            var currentMessage = DeserializingMessage.getCurrent();
            Instant start = IndexUtils.timestampFromIndex(currentMessage.getIndex()).truncatedTo(ChronoUnit.MINUTES);
            return InsightMetricsRegistry.init(start, Duration.ofMinutes(1), this::flush);
        });
    }

    void flush(InsightMetricsRegistry registry) {
        List<ApplicationMetrics> documents = ApplicationMetrics.fromRegistry(registry);
        log.info("Indexing {} application metric windows between {} and {}",
                documents.size(), registry.getStart(), registry.getEnd());
        Norveto.get().documentStore().bulkUpdate(documents.stream()
                .flatMap(ApplicationMetricTimelineStore::updates).toList()).join();
        // maxIndexExclusive minus one is the last index in the window. It is stored only after the
        // write has joined, so the position never passes unwritten data.
        storeTrackingPosition(registry.getMaxIndexExclusive() - 1);
    }

    /** Stores the tracker's position in the source namespace so the aggregator resumes after the flushed window. */
    void storeTrackingPosition(long lastIndex) {
        // Requires a running tracker on the current thread; otherwise orElseThrow fails.
        Tracker tracker = Tracker.current().orElseThrow();
        // Stores the position for the tracker's current segment and waits until it is
        // acknowledged.
        Norveto.get().client().forNamespace(SOURCE_NAMESPACE)
                .getTrackingClient(MessageType.METRICS).storePosition(
                        tracker.getName(), tracker.getMessageBatch().getSegment(), lastIndex).join();
    }
}
