/*
 * Turns a batch of serialized messages into indexed documents and sends them to the client. The
 * local ingestion policy first filters the messages and is then handed the mapped documents. Any
 * failure goes to the error handler along with a callback that reruns the whole batch.
 */
package io.norveto.auditlog.publishers;

import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.tracking.ErrorHandler;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DefaultPublisher implements Publisher {

    private final Client client;
    private final MessageMapper mapper;
    private final ErrorHandler errorHandler;

    @Override
    public void publish(List<SerializedMessage> messages) {
        try {
            doHandle(messages);
        } catch (Throwable e) {
            errorHandler.handleError(e, String.format("Consumer for messageType = %s, topic = %s failed to handle batch",
                                                      mapper.messageType(), mapper.topic()), () -> doHandle(messages));
        }
    }

    void doHandle(List<SerializedMessage> messages) {
        // Filtering happens before mapping, so excluded messages are never turned into documents.
        var documents = messages.stream().filter(LocalIngestionPolicy::include).map(mapper::createDocument).toList();
        // An empty batch, including one where every message was filtered out, skips both capture
        // and ingest.
        if (!documents.isEmpty()) {
            LocalIngestionPolicy.capture(documents);
            if (!client.ingest(mapper.messageType(), documents)) {
                throw new IllegalStateException("Auditlog storage did not acknowledge ingest");
            }
        }
    }
}
