/*
 * Per-task CPU and memory series, identified by task id and name.
 */
package io.norveto.auditlog.resources.api;

public record TaskResourceMetrics(String taskId, String taskName,
                                  ResourceMetricSeries cpu, ResourceMetricSeries memory) {
}
