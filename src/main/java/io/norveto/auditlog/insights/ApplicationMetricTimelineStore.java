/*
 * Builds the two bulk writes for one metric window. The first is the full window in its own
 * collection under its id. The second is a summary of it in the derived summary collection, under
 * the same id, indexed over the window's start-to-end period.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.insights.api.ApplicationMetricSummary;
import io.norveto.auditlog.insights.api.ApplicationMetrics;
import io.norveto.common.api.search.BulkUpdate;
import io.norveto.sdk.Norveto;

import java.util.stream.Stream;

/** Stores one metric window together with a summary indexed over the window's time range. */
public final class ApplicationMetricTimelineStore {

    private ApplicationMetricTimelineStore() {
    }

    /**
     * The rollup and the aggregator both write windows through this method, so each window and its
     * summary share one id.
     */
    public static Stream<BulkUpdate> updates(ApplicationMetrics metrics) {
        return Stream.of(
                Norveto.prepareIndex(metrics).collection(metrics.getCollection()).id(metrics.getId()).toBulkUpdate(),
                Norveto.prepareIndex(ApplicationMetricSummary.from(metrics))
                        .collection(ApplicationMetricSummary.collection(metrics.getCollection()))
                        .id(metrics.getId())
                        .period(metrics.getStart(), metrics.getEnd())
                        .toBulkUpdate());
    }
}
