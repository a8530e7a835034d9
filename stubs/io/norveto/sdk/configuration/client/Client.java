// Stand-in for the platform SDK: access to a namespace of the platform (its message logs).
package io.norveto.sdk.configuration.client;

import io.norveto.common.MessageType;
import io.norveto.sdk.tracking.client.TrackingClient;

public interface Client {
    String getNamespace();

    Client forNamespace(String namespace);

    /** The log of the type; topic selects the log for CUSTOM and DOCUMENT and is ignored for other types. */
    TrackingClient getTrackingClient(MessageType messageType, String topic);

    default TrackingClient getTrackingClient(MessageType messageType) {
        return getTrackingClient(messageType, null);
    }
}
