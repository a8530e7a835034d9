/*
 * Summarizes handler calls for one payload type and message type, and combines such summaries.
 * fromMeters reads the "payload.duration" timers for counts, average, maximum and histogram, and
 * the "payload.errorCount" and "payload.asyncCount" counters. merge adds the counts, weights the
 * averages by handle count, keeps the larger maximum and merges the histograms. id is the key
 * HandlerMetrics uses to pair payloads from two summaries before calling merge.
 */
package io.norveto.auditlog.insights.api;

import io.norveto.common.MessageType;
import io.norveto.common.search.SearchExclude;
import io.norveto.common.search.SearchInclude;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Timer;

import java.beans.Transient;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.NonNull;

import static io.norveto.auditlog.insights.InsightMetricsUtils.getCounterCount;
import static io.norveto.auditlog.insights.InsightMetricsUtils.getMessageType;
import static io.norveto.auditlog.insights.InsightMetricsUtils.getTimers;
import static io.norveto.auditlog.insights.InsightMetricsUtils.mergeHistograms;
import static io.norveto.auditlog.insights.InsightMetricsUtils.serializeHistogram;
import static io.norveto.auditlog.insights.InsightMetricsUtils.weightedAverage;

@SearchExclude
@Builder(toBuilder = true)
public record PayloadMetrics(@SearchInclude @NonNull String type,
                             @SearchInclude @NonNull MessageType messageType,
                             long handleCount,
                             long errorCount,
                             long asyncCount,

                             double durationAvgMs,
                             double durationMaxMs,
                             byte[] durationHistogram) {

    /**
     * Handle count, average, max and histogram all come from the "payload.duration" timers, one
     * per client and tracker. Their count is the number of timed handler calls.
     */
    public static PayloadMetrics fromMeters(String payloadType, List<Meter> meters) {
        List<Timer> durations = getTimers(meters, "payload.duration");
        return PayloadMetrics.builder()
                .type(payloadType)
                .messageType(Optional.ofNullable(getMessageType(meters)).orElse(MessageType.METRICS))
                .handleCount(durations.stream().mapToLong(Timer::count).sum())
                .errorCount(getCounterCount(meters, "payload.errorCount"))
                .asyncCount(getCounterCount(meters, "payload.asyncCount"))
                .durationAvgMs(weightedAverage(durations, t -> t.mean(TimeUnit.MILLISECONDS), Timer::count))
                .durationMaxMs(durations.stream().mapToDouble(t -> t.max(TimeUnit.MILLISECONDS)).max().orElse(0))
                .durationHistogram(mergeHistograms(durations, t -> serializeHistogram(t)))
                .build();
    }

    /**
     * type and messageType are kept from this record; callers pair records by id first, so next is
     * expected to have the same values. Each average is passed with its handle count so the result
     * is weighted by calls.
     */
    public PayloadMetrics merge(PayloadMetrics next) {
        return toBuilder()
                .handleCount(handleCount + next.handleCount)
                .errorCount(errorCount + next.errorCount)
                .asyncCount(asyncCount + next.asyncCount)
                .durationAvgMs(weightedAverage(handleCount, durationAvgMs, next.handleCount, next.durationAvgMs))
                .durationMaxMs(Math.max(durationMaxMs, next.durationMaxMs))
                .durationHistogram(mergeHistograms(durationHistogram, next.durationHistogram))
                .build();
    }

    @Transient
    public String id() {
        // Message type comes first, then payload type, separated by a colon, so the same payload
        // type under two message types stays distinct.
        return "%s:%s".formatted(messageType, type);
    }

}
