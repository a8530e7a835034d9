/*
 * Query that fetches one stored message by its index, message type and optional topic, and returns
 * it as a JSON document through NativeMessageReader.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.common.MessageType;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public record GetMessageAtIndex(@NotBlank String messageIndex, @NotNull MessageType messageType, String topic)
        implements Request<MessageAtIndex> {

    @HandleQuery
    MessageAtIndex handle() {
        // The namespace comes from the TARGET_NAMESPACE property and falls back to "public" when
        // it is unset.
        Client client = Norveto.get().client().forNamespace(
                ApplicationProperties.getProperty("TARGET_NAMESPACE", "public"));
        return NativeMessageReader.read(this, client::getTrackingClient);
    }
}
