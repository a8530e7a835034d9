/*
 * Static helpers that read values out of a list of Micrometer meters collected for a window,
 * encode timer histograms as compressed HdrHistogram bytes, and merge such results across windows.
 * Lookups match meters by name and type only, ignoring tags, and take the first match in list
 * order. Gauge readers convert the gauge's double and return null when no gauge matches.
 * Histograms are merged by decoding both sides, adding them and encoding again, and means are
 * merged by weighting them with their counts.
 */
package io.norveto.auditlog.insights;

import io.norveto.common.MessageType;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.publishing.correlation.CorrelationDataProvider;
import io.norveto.sdk.publishing.correlation.DefaultCorrelationDataProvider;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.distribution.CountAtBucket;
import io.micrometer.core.instrument.noop.NoopTimer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

import lombok.SneakyThrows;
import org.HdrHistogram.DoubleHistogram;

public final class InsightMetricsUtils {
    public static final CorrelationDataProvider CORRELATION_DATA = DefaultCorrelationDataProvider.INSTANCE;
    public static final String HANDLER_TAG = "$handler";
    public static final String PAYLOAD_TAG = "$payload";
    public static final String TOPIC_TAG = "topic";
    public static final String MESSAGE_TYPE_TAG = "messageType";
    public static final String PAYLOAD_ERROR_COUNT = "payload.errorCount";
    public static final String PAYLOAD_ASYNC_COUNT = "payload.asyncCount";
    public static final String PAYLOAD_DURATION = "payload.duration";
    public static final String TRACKER_LAST_READ = "tracker.lastRead";
    public static final String TRACKER_READ_DURATION = "tracker.readDuration";
    public static final String TRACKER_PROCESSING_DURATION = "tracker.processingDuration";
    public static final String TRACKER_MIN_SEGMENT = "tracker.minSegment";
    public static final String TRACKER_MAX_SEGMENT = "tracker.maxSegment";
    public static final String TRACKER_DISCONNECTED = "tracker.disconnected";
    public static final String TRACKER_READ_COUNT = "tracker.readCount";
    public static final String TRACKER_LAG_START = "tracker.lagStart";
    public static final String TRACKER_LAG_END = "tracker.lagEnd";
    public static final String TRACKER_CAUGHT_UP = "tracker.caughtUp";
    public static final String TRACKER_PROCESSING_COUNT = "tracker.processingCount";
    /**
     * A zero-length array, which mergeHistograms treats the same as a missing histogram.
     */
    public static final byte[] EMPTY_HISTOGRAM = new byte[0];

    private InsightMetricsUtils() {
    }

    public static boolean hasTag(Meter meter, String tag) {
        return meter.getId().getTag(tag) != null;
    }

    public static String getTagValue(Meter meter, String tag) {
        return meter.getId().getTag(tag);
    }

    /**
     * The first non-null value of the tag across the meters in list order, or null if no meter
     * carries it.
     */
    public static String getTagValue(List<Meter> meters, String tag) {
        return meters.stream().map(m -> getTagValue(m, tag)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The double is truncated toward zero, so 3.9 becomes 3.
     */
    public static Long gaugeLong(List<Meter> meters, String name) {
        return Optional.ofNullable(gaugeDouble(meters, name)).map(Double::longValue).orElse(null);
    }

    public static Integer gaugeInteger(List<Meter> meters, String name) {
        return Optional.ofNullable(gaugeDouble(meters, name)).map(Double::intValue).orElse(null);
    }

    /**
     * True only when the integer part is positive: 0.9 truncates to 0 and gives false, as does -1.
     */
    public static Boolean gaugeBoolean(List<Meter> meters, String name) {
        return Optional.ofNullable(gaugeDouble(meters, name)).map(Double::intValue).map(i -> i > 0).orElse(null);
    }

    /**
     * The gauge's value is evaluated now, at lookup time, not when the meter was collected.
     */
    public static Double gaugeDouble(List<Meter> meters, String name) {
        return meters.stream()
                .filter(m -> m.getId().getName().equals(name) && m instanceof Gauge)
                .map(m -> (Gauge) m).map(Gauge::value).findFirst().orElse(null);
    }

    /**
     * Returns a no-op timer with empty tags instead of null when nothing matches, so callers need
     * no null check.
     */
    public static Timer getTimer(List<Meter> meters, String name) {
        return meters.stream()
                .filter(m -> m.getId().getName().equals(name) && m instanceof Timer)
                .map(m -> (Timer) m).findFirst().orElseGet(() -> new NoopTimer(new Meter.Id(name, Tags.empty(), null, null, Meter.Type.TIMER)));
    }

    /**
     * All matching timers, for example one per distinct tag set, in list order.
     */
    public static List<Timer> getTimers(List<Meter> meters, String name) {
        return meters.stream()
                .filter(m -> m.getId().getName().equals(name) && m instanceof Timer)
                .map(m -> (Timer) m).toList();
    }

    /**
     * Counts are summed as doubles and the total is truncated: 2.5 plus 1.0 gives 3.
     */
    public static long getCounterCount(List<Meter> meters, String name) {
        return (long) meters.stream()
                .filter(m -> m.getId().getName().equals(name) && m instanceof Counter)
                .mapToDouble(m -> ((Counter) m).count()).sum();
    }

    public static byte[] serializeHistogram(Timer timer) {
        // Keeps two significant digits. Each bucket's bound in milliseconds is recorded with the
        // count it adds to the cumulative count of the bucket below, truncated to a long.
        DoubleHistogram histogram = new DoubleHistogram(2);
        double below = 0;
        for (CountAtBucket bucket : timer.takeSnapshot().histogramCounts()) {
            // With cumulative counts 3, 5, 5 the buckets record 3, 2 and 0.
            histogram.recordValueWithCount(bucket.bucket(TimeUnit.MILLISECONDS), (long) (bucket.count() - below));
            below = bucket.count();
        }
        // The buffer is sized to the needed capacity and then flipped, so only the bytes actually
        // written are copied into the result.
        ByteBuffer buffer = ByteBuffer.allocate(histogram.getNeededByteBufferCapacity());
        histogram.encodeIntoCompressedByteBuffer(buffer);
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * A value starting with a quote is read as a JSON string and converted; any other value goes
     * through valueOf, which throws for an unknown name. Returns null when no meter has the tag.
     */
    public static MessageType getMessageType(List<Meter> meters) {
        return Optional.ofNullable(getTagValue(meters, MESSAGE_TYPE_TAG))
                .map(m -> m.startsWith("\"") ? JsonUtils.convertValue(m, MessageType.class) : MessageType.valueOf(m)).orElse(null);
    }

    @SneakyThrows
    public static DoubleHistogram deserializeHistogram(byte[] bytes) {
        // @SneakyThrows lets a decoding failure escape as a checked exception that is not
        // declared.
        return DoubleHistogram.decodeFromCompressedByteBuffer(ByteBuffer.wrap(bytes), 0L);
    }

    /**
     * Order follows the first appearance of each key: previous [a1, b1] and current [b2, c2] give
     * [a1, merge(b1, b2), c2]. A key repeated within previous keeps only its last item.
     */
    public static <T> List<T> mergeLists(List<T> previous, List<T> current, MergeFunction<T> mergeFunction, Function<T, Object> keyFunction) {
        LinkedHashMap<Object, T> map = new LinkedHashMap<>();
        previous.forEach(h -> map.put(keyFunction.apply(h), h));
        current.forEach(h -> map.merge(keyFunction.apply(h), h, mergeFunction::merge));
        return new ArrayList<>(map.values());
    }

    /**
     * When either side is null or empty, the other array itself is returned, not a copy; if both
     * are empty, current is returned.
     */
    public static byte[] mergeHistograms(byte[] previous, byte[] current) {
        if (previous == null || previous.length == 0) {
            return current;
        }
        if (current == null || current.length == 0) {
            return previous;
        }
        try {
            DoubleHistogram hist1 = deserializeHistogram(previous);
            DoubleHistogram hist2 = deserializeHistogram(current);
            // add accumulates into hist1, so the result is encoded from hist1.
            hist1.add(hist2);
            ByteBuffer buffer = ByteBuffer.allocate(hist1.getNeededByteBufferCapacity());
            hist1.encodeIntoCompressedByteBuffer(buffer);
            buffer.flip();
            byte[] merged = new byte[buffer.remaining()];
            buffer.get(merged);
            return merged;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to merge histograms", e);
        }
    }

    public static <T> byte[] mergeHistograms(List<T> list, Function<T, byte[]> extractor) {
        // An empty list, or one whose items have no histogram, yields EMPTY_HISTOGRAM.
        return list.stream().map(extractor).filter(Objects::nonNull).reduce(InsightMetricsUtils::mergeHistograms).orElse(EMPTY_HISTOGRAM);
    }

    /**
     * Counts 2 and 6 with means 10 and 20 give (20 + 120) / 8 = 17.5. A zero total returns 0.0
     * instead of dividing by zero.
     */
    public static double weightedAverage(long count1, double mean1, long count2, double mean2) {
        long totalCount = count1 + count2;
        if (totalCount == 0) return 0.0;
        return (count1 * mean1 + count2 * mean2) / totalCount;
    }

    /**
     * The list is traversed twice, once for the total count and once for the weighted sum; an
     * empty list returns 0.0.
     */
    public static <T> double weightedAverage(List<T> list, ToDoubleFunction<T> getMean,
                                             ToLongFunction<T> getCount) {
        long totalCount = list.stream().mapToLong(getCount).sum();
        if (totalCount == 0) return 0.0;
        double weightedSum = list.stream()
                .mapToDouble(e -> getCount.applyAsLong(e) * getMean.applyAsDouble(e))
                .sum();
        return weightedSum / totalCount;
    }

    /**
     * Null on either side yields the other, and equal values return b.
     */
    public static <T extends Comparable<T>> T max(T a, T b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) > 0 ? a : b;
    }

    @FunctionalInterface
    public interface MergeFunction<T> {
        T merge(T t, T u);
    }
}
