// Stand-in for the platform SDK: a message being handled, its payload deserialized on first use; also the per-batch context of trackers.
package io.norveto.sdk.common.serialization;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.common.HasMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class DeserializingMessage implements HasMessage {
    private static final ThreadLocal<DeserializingMessage> current = new ThreadLocal<>();
    private static final ThreadLocal<BatchContext> batch = new ThreadLocal<>();

    private final SerializedMessage serializedObject;
    private final MessageType messageType;
    private final String topic;
    private final Supplier<Object> deserializer;
    private Object payload;
    private boolean deserialized;

    public DeserializingMessage(SerializedMessage serializedObject, MessageType messageType, String topic,
                                Supplier<Object> deserializer) {
        this.serializedObject = serializedObject;
        this.messageType = messageType;
        this.topic = topic;
        this.deserializer = deserializer;
    }

    /** A message whose payload is already known, for example one sent from this application. */
    public static DeserializingMessage of(SerializedMessage serializedObject, MessageType messageType, String topic,
                                          Object payload) {
        DeserializingMessage message = new DeserializingMessage(serializedObject, messageType, topic, () -> payload);
        message.payload = payload;
        message.deserialized = true;
        return message;
    }

    /** The message handled on this thread, or null outside handling. */
    public static DeserializingMessage getCurrent() {
        return current.get();
    }

    /** Runs the function with this message as the current one. */
    public <T> T apply(Function<DeserializingMessage, T> function) {
        DeserializingMessage previous = current.get();
        current.set(this);
        try {
            return function.apply(this);
        } finally {
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <V> V getPayload() {
        if (!deserialized) {
            payload = deserializer.get();
            deserialized = true;
        }
        return (V) payload;
    }

    public synchronized boolean isDeserialized() {
        return deserialized;
    }

    /** The payload's class, known without deserializing from the data type; null when it cannot be loaded. */
    public Class<?> getPayloadClass() {
        if (isDeserialized()) {
            Object value = getPayload();
            return value == null ? null : value.getClass();
        }
        String type = serializedObject.getData() == null ? null : serializedObject.getData().getType();
        if (type == null) {
            return null;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(type, false, loader == null ? getClass().getClassLoader() : loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public SerializedMessage getSerializedObject() {
        return serializedObject;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getTopic() {
        return topic;
    }

    public Long getIndex() {
        return serializedObject.getIndex();
    }

    @Override
    public Metadata getMetadata() {
        return serializedObject.getMetadata();
    }

    @Override
    public String getMessageId() {
        return serializedObject.getMessageId();
    }

    public long getTimestamp() {
        return serializedObject.getTimestamp();
    }

    /* Batch context: set by trackers around each batch. */

    /**
     * The value stored under key for the current batch, created by the function the first time it is asked for in
     * that batch. Outside a batch the function runs every time.
     */
    @SuppressWarnings("unchecked")
    public static <T> T computeForBatchIfAbsent(Object key, Function<Object, T> function) {
        BatchContext context = batch.get();
        if (context == null) {
            return function.apply(key);
        }
        if (context.resources.containsKey(key)) {
            return (T) context.resources.get(key);
        }
        T value = function.apply(key);
        context.resources.put(key, value);
        return value;
    }

    /**
     * Runs the action once the current batch has been handled (with the batch's error, or null), before the tracker
     * stores its position. Outside a batch it runs at once.
     */
    public static void whenBatchCompletes(Consumer<Throwable> action) {
        BatchContext context = batch.get();
        if (context == null) {
            action.accept(null);
        } else {
            context.callbacks.add(action);
        }
    }

    /** Runs a tracker batch; the completion callbacks run afterwards and a failing callback fails the batch. */
    public static void handleBatch(Runnable batchAction) {
        BatchContext previous = batch.get();
        BatchContext context = new BatchContext();
        batch.set(context);
        Throwable error = null;
        try {
            batchAction.run();
        } catch (RuntimeException | Error e) {
            error = e;
            throw e;
        } finally {
            if (previous == null) {
                batch.remove();
            } else {
                batch.set(previous);
            }
            for (Consumer<Throwable> callback : context.callbacks) {
                callback.accept(error);
            }
        }
    }

    private static class BatchContext {
        private final Map<Object, Object> resources = new LinkedHashMap<>();
        private final List<Consumer<Throwable>> callbacks = new ArrayList<>();
    }
}
