// Stand-in for the platform SDK: the answer to a tracker's read; its Metric form appears on the METRICS log.
package io.norveto.common.api.tracking;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class ReadResult {
    private ReadResult() {
    }

    @Value
    @Builder
    @Jacksonized
    public static class Metric {
        String consumer;
        String trackerId;
        MessageBatch.Metric messageBatch;
    }
}
