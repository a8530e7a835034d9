// Stand-in for the platform SDK: a tracker's read request, as it appears on the METRICS log.
package io.norveto.common.api.tracking;

import io.norveto.common.MessageType;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class Read {
    String consumer;
    String trackerId;
    MessageType messageType;
    String topic;
    int maxSize;
    Long lastIndex;
}
