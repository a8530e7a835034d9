// Stand-in for the platform SDK: a batch of messages read by a tracker, and its summary as published in metrics.
package io.norveto.common.api.tracking;

import io.norveto.common.api.SerializedMessage;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
public class MessageBatch {
    int[] segment;
    List<SerializedMessage> messages;
    Long lastIndex;

    public int getSize() {
        return messages.size();
    }

    public long getBytes() {
        return messages.stream().mapToLong(SerializedMessage::getBytes).sum();
    }

    @Value
    @Builder
    @Jacksonized
    public static class Metric {
        int[] segment;
        int size;
        long bytes;
        boolean caughtUp;
        Long lastIndex;
    }
}
