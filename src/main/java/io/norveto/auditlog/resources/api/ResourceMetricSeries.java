/*
 * Groups the usage, limit and utilization-percentage point lists of one resource. Each list is
 * normalised so that null becomes empty and other lists are copied into unmodifiable lists.
 */
package io.norveto.auditlog.resources.api;

import java.util.List;

public record ResourceMetricSeries(List<ResourceMetricPoint> usage,
                                   List<ResourceMetricPoint> limit,
                                   List<ResourceMetricPoint> utilizationPercentage) {
    public ResourceMetricSeries {
        usage = usage == null ? List.of() : List.copyOf(usage);
        limit = limit == null ? List.of() : List.copyOf(limit);
        utilizationPercentage = utilizationPercentage == null ? List.of() : List.copyOf(utilizationPercentage);
    }
}
