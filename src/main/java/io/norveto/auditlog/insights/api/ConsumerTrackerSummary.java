package io.norveto.auditlog.insights.api;

import io.norveto.auditlog.insights.InsightMetricsUtils;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The tracker statistics of one consumer, combined by the MergesTrackerStats rules and stored as
 * flat values. observedAt is the end of the window the statistics were observed in.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class ConsumerTrackerSummary implements HasTrackerStats {
    Instant observedAt;
    long readCount;
    double readDurationAvgMs;
    byte[] readDurationHistogram;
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

    public static ConsumerTrackerSummary fromTrackers(List<? extends HasTrackerStats> trackers, Instant observedAt) {
        MergesTrackerStats stats = () -> trackers;
        return ConsumerTrackerSummary.builder()
                .observedAt(observedAt)
                .readCount(stats.getReadCount())
                .readDurationAvgMs(stats.getReadDurationAvgMs())
                .readDurationHistogram(stats.getReadDurationHistogram())
                .lagMsStart(stats.getLagMsStart())
                .lagMsEnd(stats.getLagMsEnd())
                .processingCount(stats.getProcessingCount())
                .processingDurationAvgMs(stats.getProcessingDurationAvgMs())
                .processingDurationHistogram(stats.getProcessingDurationHistogram())
                .handleCount(stats.getHandleCount())
                .errorCount(stats.getErrorCount())
                .handleDurationAvgMs(stats.getHandleDurationAvgMs())
                .handleDurationMaxMs(stats.getHandleDurationMaxMs())
                .handleDurationHistogram(stats.getHandleDurationHistogram())
                .build();
    }

    /**
     * Combines two windows of the same consumer in either order; the later observation time is
     * kept.
     */
    public ConsumerTrackerSummary merge(ConsumerTrackerSummary next) {
        return fromTrackers(List.of(this, next), InsightMetricsUtils.max(observedAt, next.observedAt));
    }
}
