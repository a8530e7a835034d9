// Stand-in for the platform SDK: a tracker left, as it appears on the METRICS log.
package io.norveto.common.api.tracking;

import io.norveto.common.MessageType;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class DisconnectTracker {
    String consumer;
    String trackerId;
    MessageType messageType;
}
