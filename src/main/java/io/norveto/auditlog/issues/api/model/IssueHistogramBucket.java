/*
 * Error and warning counts for one from/to time slice.
 */
package io.norveto.auditlog.issues.api.model;

import java.time.Instant;

public record IssueHistogramBucket(Instant from, Instant to, long errors, long warnings) {
}
