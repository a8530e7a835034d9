/*
 * Immutable flat snapshot of one application's metric window: it copies the name, id, window
 * bounds, handle and error counts and handle-duration figures out of an ApplicationMetrics, and
 * derives a companion collection name from a source collection.
 */
package io.norveto.auditlog.insights.api;

import java.time.Instant;

public record ApplicationMetricSummary(String application, String applicationId, Instant start, Instant end,
                                       long handleCount, long errorCount,
                                       double handleDurationAvgMs, double handleDurationMaxMs) {

    /**
     * Appends "_timeline" to the given name, so "$applicationMetrics" becomes
     * "$applicationMetrics_timeline".
     */
    public static String collection(String sourceCollection) {
        return sourceCollection + "_timeline";
    }

    public static ApplicationMetricSummary from(ApplicationMetrics metrics) {
        return new ApplicationMetricSummary(metrics.getApplication(), metrics.getApplicationId(), metrics.getStart(),
                                            metrics.getEnd(), metrics.getHandleCount(), metrics.getErrorCount(),
                                            metrics.getHandleDurationAvgMs(), metrics.getHandleDurationMaxMs());
    }
}
