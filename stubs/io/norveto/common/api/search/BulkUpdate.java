// Stand-in for the platform SDK: one prepared document write (value, id, collection, time range, ifNotExists).
package io.norveto.common.api.search;

import lombok.Value;

import java.time.Instant;

@Value
public class BulkUpdate {
    Object value;
    String id;
    String collection;
    Instant timestamp;
    Instant end;
    boolean ifNotExists;
}
