/*
 * Reads the meters of one tracker in one window and flattens them into counts, millisecond
 * averages and maxima, lags and serialized histograms. Because the class implements
 * HasTrackerStats, ConsumerTrackerSummary.fromTrackers can combine several of these into one
 * consumer summary. Read and processing statistics each come from a single timer plus a counter,
 * lags come from two gauges, and handle statistics combine several timers.
 */
package io.norveto.auditlog.insights.api;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import static io.norveto.auditlog.insights.InsightMetricsUtils.PAYLOAD_DURATION;
import static io.norveto.auditlog.insights.InsightMetricsUtils.PAYLOAD_ERROR_COUNT;
import static io.norveto.auditlog.insights.InsightMetricsUtils.TRACKER_LAG_END;
import static io.norveto.auditlog.insights.InsightMetricsUtils.TRACKER_LAG_START;
import static io.norveto.auditlog.insights.InsightMetricsUtils.TRACKER_PROCESSING_COUNT;
import static io.norveto.auditlog.insights.InsightMetricsUtils.TRACKER_PROCESSING_DURATION;
import static io.norveto.auditlog.insights.InsightMetricsUtils.TRACKER_READ_COUNT;
import static io.norveto.auditlog.insights.InsightMetricsUtils.TRACKER_READ_DURATION;
import static io.norveto.auditlog.insights.InsightMetricsUtils.gaugeLong;
import static io.norveto.auditlog.insights.InsightMetricsUtils.getCounterCount;
import static io.norveto.auditlog.insights.InsightMetricsUtils.getTimer;
import static io.norveto.auditlog.insights.InsightMetricsUtils.getTimers;
import static io.norveto.auditlog.insights.InsightMetricsUtils.mergeHistograms;
import static io.norveto.auditlog.insights.InsightMetricsUtils.serializeHistogram;
import static io.norveto.auditlog.insights.InsightMetricsUtils.weightedAverage;

/**
 * The statistics of one tracker of a consumer within one window, read from that tracker's meters.
 */
@Value
@Builder
@Jacksonized
public class TrackerMetrics implements HasTrackerStats {
    /**
     * Names the tracker of the consumer whose meters filled this record.
     */
    String trackerId;
    long readCount;
    double readDurationAvgMs;
    byte[] readDurationHistogram;
    /**
     * Boxed, unlike the counts, so a lag can hold null where the primitive fields cannot.
     */
    Long lagMsStart;
    Long lagMsEnd;
    long processingCount;
    double processingDurationAvgMs;
    byte[] processingDurationHistogram;
    long handleCount;
    long errorCount;
    double handleDurationAvgMs;
    double handleDurationMaxMs;
    byte[] handleDurationHistogram;

    /**
     * Handle statistics combine the tracker's "payload.duration" timers, one per handler and
     * payload type.
     */
    public static TrackerMetrics fromMeters(String trackerId, List<Meter> meters) {
        // Each single timer is used twice: its mean in milliseconds gives the average, and its
        // serialized form gives the histogram.
        Timer readDuration = getTimer(meters, TRACKER_READ_DURATION);
        Timer processingDuration = getTimer(meters, TRACKER_PROCESSING_DURATION);
        // A list rather than one timer, so handleCount is the sum of their counts; timers counting
        // 3 and 2 give 5.
        List<Timer> handleDurations = getTimers(meters, PAYLOAD_DURATION);
        // The handle average passes each timer's mean together with its count as the weight, so
        // timers of 4 ms and 12 ms with one call each give 8. The handle maximum is the largest
        // per-timer maximum, or 0 when there are no timers. The handle histogram merges each
        // timer's serialized histogram.
        return TrackerMetrics.builder()
                .trackerId(trackerId)
                .readCount(getCounterCount(meters, TRACKER_READ_COUNT))
                .readDurationAvgMs(readDuration.mean(TimeUnit.MILLISECONDS))
                .readDurationHistogram(serializeHistogram(readDuration))
                .lagMsStart(gaugeLong(meters, TRACKER_LAG_START))
                .lagMsEnd(gaugeLong(meters, TRACKER_LAG_END))
                .processingCount(getCounterCount(meters, TRACKER_PROCESSING_COUNT))
                .processingDurationAvgMs(processingDuration.mean(TimeUnit.MILLISECONDS))
                .processingDurationHistogram(serializeHistogram(processingDuration))
                .handleCount(handleDurations.stream().mapToLong(Timer::count).sum())
                .errorCount(getCounterCount(meters, PAYLOAD_ERROR_COUNT))
                .handleDurationAvgMs(weightedAverage(handleDurations, t -> t.mean(TimeUnit.MILLISECONDS), Timer::count))
                .handleDurationMaxMs(handleDurations.stream().mapToDouble(t -> t.max(TimeUnit.MILLISECONDS)).max().orElse(0))
                .handleDurationHistogram(mergeHistograms(handleDurations, t -> serializeHistogram(t)))
                .build();
    }
}
