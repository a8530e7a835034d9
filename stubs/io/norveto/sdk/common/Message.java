// Stand-in for the platform SDK: a payload with its metadata and message id, as sent.
package io.norveto.sdk.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.tracking.handling.authentication.AbstractUserProvider;
import io.norveto.sdk.tracking.handling.authentication.User;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Message implements HasMessage {
    private final Object payload;
    private final Metadata metadata;
    private final String messageId;

    public Message(Object payload) {
        this(payload, Metadata.empty());
    }

    public Message(Object payload, Metadata metadata) {
        this(payload, metadata, UUID.randomUUID().toString());
    }

    public Message(Object payload, Metadata metadata, String messageId) {
        this.payload = payload;
        this.metadata = metadata == null ? Metadata.empty() : metadata;
        this.messageId = messageId == null ? UUID.randomUUID().toString() : messageId;
    }

    /** A JSON envelope: its payload is read like a root value, so a "@class" property picks the payload's type. */
    @JsonCreator
    static Message fromJson(@JsonProperty("payload") JsonNode payload, @JsonProperty("metadata") Metadata metadata,
                            @JsonProperty("messageId") String messageId) {
        return new Message(payload == null || payload.isNull() ? null : JsonUtils.convertValue(payload, Object.class),
                           metadata, messageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> R getPayload() {
        return (R) payload;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    public Message withPayload(Object payload) {
        return new Message(payload, metadata, messageId);
    }

    public Message withMetadata(Metadata metadata) {
        return new Message(payload, metadata, messageId);
    }

    public Message withMessageId(String messageId) {
        return new Message(payload, metadata, messageId);
    }

    /** Writes the user into the metadata through the application's user provider. */
    public Message addUser(User user) {
        return withMetadata(AbstractUserProvider.addToMetadata(metadata, user));
    }
}
