/*
 * Result of a resource metrics query. It spans start to end at stepSeconds resolution and combines
 * per-application metrics, block storage and lifecycle events. The canonical constructor replaces
 * every null collection or component with an empty value.
 */
package io.norveto.auditlog.resources.api;

import java.time.Instant;
import java.util.List;

public record ResourceMetrics(Instant start,
                              Instant end,
                              long stepSeconds,
                              List<ApplicationResourceMetrics> applications,
                              BlockStorageMetrics blockStorage,
                              List<ResourceLifecycleEvent> events) {

    public ResourceMetrics {
        applications = applications == null ? List.of() : List.copyOf(applications);
        // A missing block storage value becomes an instance whose two series are empty, so callers
        // never see a null component here.
        blockStorage = blockStorage == null ? new BlockStorageMetrics(null, null) : blockStorage;
        events = events == null ? List.of() : List.copyOf(events);
    }

    /**
     * Convenience form for results without lifecycle events; it passes an empty event list.
     */
    public ResourceMetrics(Instant start, Instant end, long stepSeconds,
                           List<ApplicationResourceMetrics> applications,
                           BlockStorageMetrics blockStorage) {
        this(start, end, stepSeconds, applications, blockStorage, List.of());
    }
}
