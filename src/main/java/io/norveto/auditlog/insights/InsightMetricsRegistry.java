/*
 * Keeps one metrics registry per thread that collects meters for a fixed span of message indexes,
 * backed by a Micrometer SimpleMeterRegistry whose mock clock never advances. init must run once
 * on a thread before current is used, and current works only while a METRICS message is being
 * handled. When that message's index reaches the window end, flush closes the registry, hands it
 * to the flush handler and installs a fresh registry for the next window. Gauges read their values
 * from a shared map, so later updates change what a registered gauge reports.
 */
package io.norveto.auditlog.insights;

import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter.Id;
import io.micrometer.core.instrument.Meter.Type;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.MockClock;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.cumulative.CumulativeTimer;
import io.micrometer.core.instrument.distribution.DistributionStatisticConfig;
import io.micrometer.core.instrument.distribution.pause.PauseDetector;
import io.micrometer.core.instrument.simple.SimpleConfig;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Delegate;

import static io.norveto.common.MessageType.METRICS;
import static io.norveto.sdk.tracking.IndexUtils.indexFromTimestamp;
import static io.norveto.sdk.tracking.IndexUtils.timestampFromIndex;

public class InsightMetricsRegistry {

    /**
     * Set by init and replaced by flush, so each thread rolls its own window forward on its own.
     */
    private static final ThreadLocal<InsightMetricsRegistry> CURRENT = new ThreadLocal<>();

    @Getter
    @Delegate
    private final MeterRegistry delegate;
    @Getter
    private final Duration window;
    @Getter
    private final long minIndex;
    @Getter
    private final long maxIndexExclusive;
    private final Consumer<InsightMetricsRegistry> flushHandler;
    /**
     * Latest value per gauge id (name plus tags); each registered gauge looks its value up here,
     * so replacing an entry needs no re-registration.
     */
    private final Map<Id, Number> gauges = new ConcurrentHashMap<>();

    private InsightMetricsRegistry(MeterRegistry delegate, Duration window, long minIndex, long maxIndexExclusive, Consumer<InsightMetricsRegistry> flushHandler) {
        this.delegate = delegate;
        this.window = window;
        this.minIndex = minIndex;
        this.maxIndexExclusive = maxIndexExclusive;
        this.flushHandler = flushHandler;
    }

    /**
     * Throws if this thread already has a registry; the start instant becomes the window's first
     * index as given, without the minute truncation that flush applies.
     */
    public static InsightMetricsRegistry init(@NonNull Instant start, @NonNull Duration window, Consumer<InsightMetricsRegistry> flushHandler) {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Metrics registry already initialized");
        }
        CURRENT.set(createForWindow(indexFromTimestamp(start), window, flushHandler));
        return CURRENT.get();
    }

    /**
     * Returns null when init was never called, before the message is checked; otherwise it throws
     * unless a METRICS message is current. The end is exclusive: a message whose index equals
     * maxIndexExclusive already triggers a flush.
     */
    public static InsightMetricsRegistry current() {
        var result = CURRENT.get();
        if (result == null) {
            return null;
        }
        var message = DeserializingMessage.getCurrent();
        if (message != null && message.getMessageType() == METRICS) {
            // a message past the end of the current window flushes it and starts a new one
            return result.maxIndexExclusive > message.getIndex() ? result : result.flush();
        }
        throw new IllegalStateException("Not handling a metrics message");
    }

    private static InsightMetricsRegistry createForWindow(long minIndex, Duration window, Consumer<InsightMetricsRegistry> flushHandler) {
        // The end index is the start converted to an instant, plus the window, converted back; a
        // one-minute window starting at 12:00 ends at the index for 12:01.
        var maxIndex = indexFromTimestamp(timestampFromIndex(minIndex).plus(window));
        // Timers keep percentile histogram buckets, and the clock stands still, so neither their
        // buckets nor their max expire before the window is flushed.
        return new InsightMetricsRegistry(new SimpleMeterRegistry(SimpleConfig.DEFAULT, new MockClock()) {
            @Override
            protected Timer newTimer(Id id, DistributionStatisticConfig config, PauseDetector pauseDetector) {
                return new CumulativeTimer(id, clock, config, pauseDetector, getBaseTimeUnit(), true);
            }
        }, window, minIndex, maxIndex, flushHandler);
    }

    /**
     * compute runs atomically per id, so the gauge is registered only with the first value and
     * later calls just replace the value it reports.
     */
    public void updateGauge(String name, Iterable<Tag> tags, Number value) {
        gauges.compute(new Id(name, Tags.of(tags), null, null, Type.GAUGE), (meterId, current) -> {
            if (current == null) {
                Gauge.builder(name, () -> gauges.get(meterId)).tags(tags).register(delegate);
            }
            return value;
        });
    }

    /**
     * The first value wins: setGaugeOnce with 5 and then with 7 leaves the gauge at 5.
     */
    public void setGaugeOnce(String name, Iterable<Tag> tags, Number value) {
        gauges.compute(new Id(name, Tags.of(tags), null, null, Type.GAUGE), (meterId, current) -> {
            if (current == null) {
                Gauge.builder(name, () -> gauges.get(meterId)).tags(tags).register(delegate);
                return value;
            }
            return current;
        });
    }

    /**
     * Closes the old registry before the handler sees it. A current message is required, since its
     * index fixes the new start. The new instance starts with an empty gauge map, so gauges are
     * not carried into the next window.
     */
    InsightMetricsRegistry flush() {
        delegate.close();
        flushHandler.accept(this);
        var message = DeserializingMessage.getCurrent();
        // the next window starts at the minute of the current message
        var start = timestampFromIndex(message.getIndex()).truncatedTo(ChronoUnit.MINUTES);
        CURRENT.set(createForWindow(indexFromTimestamp(start), window, flushHandler));
        return CURRENT.get();
    }

    public Instant getStart() {
        return timestampFromIndex(minIndex);
    }

    /**
     * The exclusive end of the window, the same instant as the next window's start when no gap
     * occurs.
     */
    public Instant getEnd() {
        return timestampFromIndex(maxIndexExclusive);
    }
}
