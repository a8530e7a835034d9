/*
 * One timestamped sample in a metric series, with the value kept as a BigDecimal.
 */
package io.norveto.auditlog.resources.api;

import java.math.BigDecimal;
import java.time.Instant;

public record ResourceMetricPoint(Instant timestamp, BigDecimal value) {
}
