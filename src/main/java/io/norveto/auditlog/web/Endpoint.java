/*
 * Turns an incoming web request into a Message and runs it with a time limit. The payload comes
 * from the already deserialized request, with JSON trees converted to plain Java values, or is
 * parsed from the raw serialized bytes. If the payload is itself a Message, its payload and
 * metadata are unwrapped. Selected request headers are copied into the metadata and the sender is
 * attached as user. Implementers call createMessage first and pass its result to handleRequest.
 */
package io.norveto.auditlog.web;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.authentication.Sender;
import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.handling.validation.ValidationException;
import io.norveto.sdk.web.WebRequest;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public interface Endpoint {

    @SneakyThrows
    default Message createMessage(DeserializingMessage request, Sender sender) {
        Object payload;
        if (request.isDeserialized()) {
            payload = request.getPayload();
            if (payload instanceof JsonNode) {
                // Converting to Object.class yields maps, lists and scalars, so later steps never
                // see a JsonNode.
                payload = JsonUtils.reader.treeToValue((JsonNode) payload, Object.class);
            }
        } else {
            payload = JsonUtils.fromJson(request.getSerializedObject().data().getValue(), Object.class);
        }
        return createMessage(request, payload, sender);
    }

    default Message createMessage(DeserializingMessage request, Object payload, Sender sender) {
        Metadata metadata = payload instanceof Message ? ((Message) payload).getMetadata() : Metadata.empty();
        return new Message(payload instanceof Message ? ((Message) payload).getPayload() : payload,
                           addHeadersToMetadata(metadata, request)).addUser(sender);
    }

    default Metadata addHeadersToMetadata(Metadata metadata, DeserializingMessage request) {
        var headers = WebRequest.getHeaders(request.getMetadata());
        // Returns the first value of a header, or null when the header is absent.
        var get = (Function<String, String>) h -> headers.getOrDefault(h, Collections.emptyList())
                .stream().findFirst().orElse(null);
        return metadata.with("ipAddress", get.apply("X-Forwarded-For"),
                             "userAgent", get.apply("User-Agent"),
                             "origin", get.apply("Origin"));
    }

    default CompletableFuture<?> handleRequest(Message message, Function<Message, CompletableFuture<?>> executor) {
        // Thrown synchronously, before the executor is ever invoked.
        if (message.getPayload() == null) {
            throw new ValidationException("Cannot handle commands or queries without a payload",
                                          Collections.emptySet());
        }
        // The returned future fails with a TimeoutException if the executor's result is not ready
        // within 70 seconds.
        return executor.apply(message).orTimeout(70, TimeUnit.SECONDS);
    }
}
