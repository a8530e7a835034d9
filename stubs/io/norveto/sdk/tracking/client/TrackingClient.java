// Stand-in for the platform SDK: reads one message log and keeps the consumers' positions in it.
package io.norveto.sdk.tracking.client;

import io.norveto.common.api.SerializedMessage;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface TrackingClient {
    /** At most maxSize messages in index order, starting at index (inclusive). */
    List<SerializedMessage> readFromIndex(long index, int maxSize);

    /** Makes the consumer's next read start at index (inclusive). */
    CompletableFuture<Void> resetPosition(String consumer, long index);

    /** Stores lastIndex as the last index the consumer processed; it resumes after it. */
    CompletableFuture<Void> storePosition(String consumer, int[] segment, long lastIndex);

    /** The last processed index stored for the consumer, or null. */
    Long getPosition(String consumer);
}
