// Stand-in for the platform SDK: metric published after a handler ran (completed=false for an asynchronous result).
package io.norveto.sdk.tracking.metrics;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class HandleMessageEvent {
    String consumer;
    String handler;
    String payloadType;
    boolean completed;
    boolean exceptionalResult;
    long nanosecondDuration;
}
