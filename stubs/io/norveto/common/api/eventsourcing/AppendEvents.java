// Stand-in for the platform SDK: the metrics record of an append of event batches.
package io.norveto.common.api.eventsourcing;

public class AppendEvents {
    private AppendEvents() {
    }

    @lombok.Value
    public static class Metric {
        java.util.List<EventBatch.Metric> eventBatches;
    }
}
