// Stand-in for the platform SDK: the metrics record of one batch of events.
package io.norveto.common.api.eventsourcing;

public class EventBatch {
    private EventBatch() {
    }

    @lombok.Value
    public static class Metric {
        int size;
    }
}
