// Stand-in for the platform SDK: metric published when a handler's asynchronous result completes.
package io.norveto.sdk.tracking.metrics;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class CompleteMessageEvent {
    String consumer;
    String handler;
    String payloadType;
    boolean exceptionalResult;
    long nanosecondDuration;
}
