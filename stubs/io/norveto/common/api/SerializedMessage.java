// Stand-in for the platform SDK: a message as stored in a namespace's log.
package io.norveto.common.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Builder;
import lombok.Value;
import lombok.With;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@With
@Jacksonized
public class SerializedMessage {
    String messageId;
    Data<byte[]> data;
    Metadata metadata;
    Long index;
    Integer segment;
    String source;
    String target;
    Integer requestId;
    long timestamp;

    @JsonIgnore
    public long getBytes() {
        return data == null || data.getValue() == null ? 0 : data.getValue().length;
    }

    public Data<byte[]> data() {
        return data;
    }
}
