/*
 * Carries one application's CPU and memory series along with its per-task breakdown, and turns a
 * null task list into an empty list.
 */
package io.norveto.auditlog.resources.api;

import java.util.List;

public record ApplicationResourceMetrics(String applicationId, ResourceMetricSeries cpu,
                                         ResourceMetricSeries memory, List<TaskResourceMetrics> tasks) {

    public ApplicationResourceMetrics {
        tasks = tasks == null ? List.of() : List.copyOf(tasks);
    }
}
