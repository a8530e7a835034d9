/*
 * Holds a from/to time range and a list of histogram buckets.
 */
package io.norveto.auditlog.issues.api.model;

import java.time.Instant;
import java.util.List;

public record IssueHistogram(Instant from, Instant to, List<IssueHistogramBucket> buckets) {
}
