/*
 * Holds the used and capacity block-storage series as point lists. The constructor turns null
 * lists into empty ones and copies the others into unmodifiable lists.
 */
package io.norveto.auditlog.resources.api;

import java.util.List;

public record BlockStorageMetrics(List<ResourceMetricPoint> usedGibibytes,
                                  List<ResourceMetricPoint> capacityGibibytes) {
    public BlockStorageMetrics {
        usedGibibytes = usedGibibytes == null ? List.of() : List.copyOf(usedGibibytes);
        capacityGibibytes = capacityGibibytes == null ? List.of() : List.copyOf(capacityGibibytes);
    }
}
