// Stand-in for the platform SDK: metric published after a tracker processed a batch.
package io.norveto.sdk.tracking.metrics;

import io.norveto.common.MessageType;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class ProcessBatchEvent {
    String consumer;
    String trackerId;
    MessageType messageType;
    String topic;
    int batchSize;
    long nanosecondDuration;
    Long lastIndex;
}
