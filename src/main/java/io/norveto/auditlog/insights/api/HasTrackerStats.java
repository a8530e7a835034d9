/*
 * Read-only view of tracker statistics: counts, millisecond durations, serialized duration
 * histograms and lag values.
 */
package io.norveto.auditlog.insights.api;

public interface HasTrackerStats {
    long getReadCount();

    double getReadDurationAvgMs();

    byte[] getReadDurationHistogram();

    /**
     * The lag values are boxed so they can be null when unknown; merged views skip such nulls.
     */
    Long getLagMsStart();

    Long getLagMsEnd();

    long getProcessingCount();

    double getProcessingDurationAvgMs();

    byte[] getProcessingDurationHistogram();

    long getHandleCount();

    long getErrorCount();

    double getHandleDurationAvgMs();

    double getHandleDurationMaxMs();

    byte[] getHandleDurationHistogram();

}
