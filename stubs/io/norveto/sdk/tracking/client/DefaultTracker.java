// Stand-in for the platform SDK: a tracker thread that reads a message log in batches and hands them to a consumer.
package io.norveto.sdk.tracking.client;

import io.norveto.common.MessageType;
import io.norveto.common.Registration;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.api.tracking.MessageBatch;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.ConsumerConfiguration;
import io.norveto.sdk.tracking.Tracker;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Starts at the consumer's stored position (the index after it), else at minIndex, else at the start of the log;
 * never delivers an index at or past maxIndexExclusive. After each batch the position is stored, unless the
 * consumer stores it itself. A failing batch is retried after a second, so it is never skipped.
 */
@Slf4j
public class DefaultTracker implements Tracker, Registration {
    /** The stand-in does not split logs into segments: every tracker covers the whole range. */
    public static final int[] SEGMENT = {0, 128};
    private static final long IDLE_WAIT_MILLIS = 1000;
    private static final long RETRY_DELAY_MILLIS = 1000;
    private static final ThreadLocal<DefaultTracker> current = new ThreadLocal<>();

    private final Consumer<List<SerializedMessage>> consumer;
    private final MessageLog messageLog;
    private final ConsumerConfiguration configuration;
    private final Norveto norveto;
    @Getter
    private final String trackerId = UUID.randomUUID().toString();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile MessageBatch messageBatch;

    private DefaultTracker(Consumer<List<SerializedMessage>> consumer, MessageLog messageLog,
                           ConsumerConfiguration configuration, Norveto norveto) {
        this.consumer = consumer;
        this.messageLog = messageLog;
        this.configuration = configuration;
        this.norveto = norveto;
        this.thread = Thread.ofPlatform().daemon().name("tracker-" + configuration.getName() + "-"
                + messageLog.getMessageType() + (messageLog.getTopic() == null ? "" : "-" + messageLog.getTopic())).unstarted(this::run);
    }

    public static Registration start(Consumer<List<SerializedMessage>> consumer, MessageType messageType, String topic,
                                     ConsumerConfiguration configuration, Norveto norveto) {
        String namespace = configuration.getNamespace() == null || configuration.getNamespace().isBlank()
                ? norveto.client().getNamespace() : configuration.getNamespace();
        MessageLog messageLog = norveto.localClient().forNamespace(namespace).getLog(messageType, topic);
        DefaultTracker tracker = new DefaultTracker(consumer, messageLog, configuration, norveto);
        norveto.addTracker(tracker);
        tracker.thread.start();
        return tracker;
    }

    public static Optional<Tracker> current() {
        return Optional.ofNullable(current.get());
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public MessageBatch getMessageBatch() {
        return messageBatch;
    }

    public MessageType getMessageType() {
        return messageLog.getMessageType();
    }

    public String getTopic() {
        return messageLog.getTopic();
    }

    public String getNamespace() {
        return messageLog.getNamespace();
    }

    /** Stops the tracker and waits (up to ten seconds) for its current batch to finish. */
    @Override
    public void cancel() {
        if (!running) {
            return;
        }
        running = false;
        thread.interrupt();
        if (Thread.currentThread() != thread) {
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        norveto.removeTracker(this);
    }

    private void run() {
        current.set(this);
        norveto.apply(n -> {
            track();
            return null;
        });
    }

    private void track() {
        Long stored = messageLog.getPosition(getName());
        long next = stored != null ? stored + 1
                : configuration.getMinIndex() != null ? configuration.getMinIndex() : 0L;
        Long maxIndexExclusive = configuration.getMaxIndexExclusive();
        int maxFetchSize = Math.max(1, configuration.getMaxFetchSize());
        while (running) {
            try {
                List<SerializedMessage> messages = messageLog.read(next, maxFetchSize, maxIndexExclusive);
                if (messages.isEmpty()) {
                    if (maxIndexExclusive != null && messageLog.getLastIndex() >= maxIndexExclusive - 1) {
                        Thread.sleep(IDLE_WAIT_MILLIS);
                    } else {
                        messageLog.awaitMessage(next, IDLE_WAIT_MILLIS);
                    }
                    continue;
                }
                long lastIndex = messages.getLast().getIndex();
                long start = System.nanoTime();
                messageBatch = new MessageBatch(SEGMENT, messages, lastIndex);
                try {
                    DeserializingMessage.handleBatch(() -> consumer.accept(messages));
                } catch (Throwable e) {
                    if (!running) {
                        break;
                    }
                    log.error("Tracker {} failed to handle a batch of {} {} messages; retrying",
                                             getName(), messages.size(), messageLog.getMessageType(), e);
                    Thread.sleep(RETRY_DELAY_MILLIS);
                    continue;
                } finally {
                    messageBatch = null;
                }
                next = lastIndex + 1;
                if (!configuration.isStorePositionManually()) {
                    messageLog.storePosition(getName(), SEGMENT, lastIndex);
                }
                norveto.publishBatchMetrics(this, messages.size(), System.nanoTime() - start, lastIndex);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
