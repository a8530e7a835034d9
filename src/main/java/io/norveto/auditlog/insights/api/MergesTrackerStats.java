/*
 * Derives combined tracker statistics from a collection of child stats, so an implementer only has
 * to supply trackerStats(). Counts are summed, averages are weighted by each child's matching
 * count, lag and maximum duration take the largest value, and histograms are merged, with null
 * children values skipped. Each getter calls trackerStats() again, so a collection that changes
 * between calls can give inconsistent values across getters.
 */
package io.norveto.auditlog.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.norveto.auditlog.insights.InsightMetricsUtils;

import java.util.Collection;
import java.util.Objects;

public interface MergesTrackerStats extends HasTrackerStats {

    /**
     * Ignored by Jackson so that serialized output shows only the combined getters, not the raw
     * children.
     */
    @JsonIgnore
    Collection<? extends HasTrackerStats> trackerStats();

    @Override
    default long getReadCount() {
        return trackerStats().stream().mapToLong(HasTrackerStats::getReadCount).sum();
    }

    @Override
    default double getReadDurationAvgMs() {
        long count = getReadCount();
        // Worked example: one child with 2 reads averaging 10 ms and another with 6 reads
        // averaging 30 ms give (20 + 180) / 8 = 25 ms. A zero total returns 0 instead of dividing
        // by zero.
        return count == 0 ? 0 : trackerStats().stream().mapToDouble(metrics -> metrics.getReadCount() * metrics.getReadDurationAvgMs()).sum() / count;
    }

    @Override
    default byte[] getReadDurationHistogram() {
        // Returns null when no child has a histogram, including when there are no children.
        return trackerStats().stream().map(HasTrackerStats::getReadDurationHistogram).filter(Objects::nonNull)
                .reduce(InsightMetricsUtils::mergeHistograms).orElse(null);
    }

    @Override
    default Long getLagMsStart() {
        // Reports the worst lag among the children; null only if every child's value is null or
        // there are no children.
        return trackerStats().stream().map(HasTrackerStats::getLagMsStart).filter(Objects::nonNull)
                .reduce(Long::max).orElse(null);
    }

    @Override
    default Long getLagMsEnd() {
        return trackerStats().stream().map(HasTrackerStats::getLagMsEnd).filter(Objects::nonNull)
                .reduce(Long::max).orElse(null);
    }

    @Override
    default long getProcessingCount() {
        return trackerStats().stream().mapToLong(HasTrackerStats::getProcessingCount).sum();
    }

    @Override
    default double getProcessingDurationAvgMs() {
        long count = getProcessingCount();
        return count == 0 ? 0 : trackerStats().stream()
                .mapToDouble(metrics -> metrics.getProcessingCount() * metrics.getProcessingDurationAvgMs()).sum()
               / count;
    }

    @Override
    default byte[] getProcessingDurationHistogram() {
        return trackerStats().stream().map(HasTrackerStats::getProcessingDurationHistogram).filter(Objects::nonNull)
                .reduce(InsightMetricsUtils::mergeHistograms).orElse(null);
    }

    @Override
    default long getHandleCount() {
        return trackerStats().stream().mapToLong(HasTrackerStats::getHandleCount).sum();
    }

    @Override
    default long getErrorCount() {
        return trackerStats().stream().mapToLong(HasTrackerStats::getErrorCount).sum();
    }

    @Override
    default double getHandleDurationAvgMs() {
        long count = getHandleCount();
        return count == 0 ? 0 :
                trackerStats().stream().mapToDouble(metrics -> metrics.getHandleCount() * metrics.getHandleDurationAvgMs()).sum() / count;
    }

    @Override
    default double getHandleDurationMaxMs() {
        // Falls back to 0 when there are no children.
        return trackerStats().stream().mapToDouble(HasTrackerStats::getHandleDurationMaxMs).max().orElse(0);
    }

    @Override
    default byte[] getHandleDurationHistogram() {
        return trackerStats().stream().map(HasTrackerStats::getHandleDurationHistogram).filter(Objects::nonNull)
                .reduce(InsightMetricsUtils::mergeHistograms).orElse(null);
    }

}
