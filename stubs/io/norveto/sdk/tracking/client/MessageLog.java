// Stand-in for the platform SDK: the in-memory log of one message type (and topic) in one namespace, with consumer positions.
package io.norveto.sdk.tracking.client;

import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.tracking.IndexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.Getter;

@Getter
public class MessageLog implements TrackingClient {
    /** The oldest messages are dropped once a log holds more than this many (property NORVETO_LOG_MAX_MESSAGES). */
    private static final int MAX_MESSAGES = ApplicationProperties.getIntegerProperty("NORVETO_LOG_MAX_MESSAGES", 100_000);

    private final String namespace;
    private final MessageType messageType;
    private final String topic;
    private final ConcurrentSkipListMap<Long, SerializedMessage> messages = new ConcurrentSkipListMap<>();
    private final Map<String, Long> positions = new ConcurrentHashMap<>();
    private volatile long lastIndex = -1;
    private int size;

    public MessageLog(String namespace, MessageType messageType, String topic) {
        this.namespace = namespace;
        this.messageType = messageType;
        this.topic = topic;
    }

    /** Appends with an index taken from the message's timestamp. */
    public SerializedMessage append(SerializedMessage message) {
        return append(message, message.getTimestamp());
    }

    /**
     * Appends with an index whose time part is epochMillis, or the next free index when the log has already moved
     * past it, so indexes only grow.
     */
    public synchronized SerializedMessage append(SerializedMessage message, long epochMillis) {
        long index = Math.max(lastIndex + 1, IndexUtils.indexFromMillis(epochMillis));
        SerializedMessage stored = message.withIndex(index);
        messages.put(index, stored);
        if (++size > MAX_MESSAGES) {
            messages.pollFirstEntry();
            size--;
        }
        lastIndex = index;
        notifyAll();
        return stored;
    }

    @Override
    public List<SerializedMessage> readFromIndex(long index, int maxSize) {
        return read(index, maxSize, null);
    }

    /** At most maxSize messages from index (inclusive), none at or past maxIndexExclusive. */
    public List<SerializedMessage> read(long index, int maxSize, Long maxIndexExclusive) {
        List<SerializedMessage> result = new ArrayList<>();
        var range = maxIndexExclusive == null ? messages.tailMap(index, true)
                : index >= maxIndexExclusive ? new ConcurrentSkipListMap<Long, SerializedMessage>()
                : messages.subMap(index, true, maxIndexExclusive, false);
        for (SerializedMessage message : range.values()) {
            if (result.size() >= maxSize) {
                break;
            }
            result.add(message);
        }
        return result;
    }

    /** Waits until a message at or after index exists, or the timeout passes. */
    public synchronized boolean awaitMessage(long index, long timeoutMillis) throws InterruptedException {
        if (lastIndex < index) {
            wait(timeoutMillis);
        }
        return lastIndex >= index;
    }

    @Override
    public CompletableFuture<Void> resetPosition(String consumer, long index) {
        positions.put(consumer, index - 1);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> storePosition(String consumer, int[] segment, long lastIndex) {
        positions.put(consumer, lastIndex);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Long getPosition(String consumer) {
        return positions.get(consumer);
    }
}
