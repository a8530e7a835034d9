/*
 * Carries the result of a visualization data query: the visualization's id, title and type, plus
 * three result lists of time buckets, terms buckets and raw indexed documents.
 */
package io.norveto.auditlog.visualizations.api.model;

import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.auditlog.visualizations.api.VisualizationId;

import java.util.List;

public record VisualizationDataResponse(
        VisualizationId id,
        String title,
        String type,
        List<TimeBucket> timeBuckets,
        List<TermsBucket> termsBuckets,
        List<IndexedDocument> rows) {

    public record TimeBucket(String timestamp, String series, long count, double value) {
    }

    public record TermsBucket(String key, long count, double value) {
    }
}
