/*
 * Contract for sending a batch of serialized messages.
 */
package io.norveto.auditlog.publishers;

import io.norveto.common.api.SerializedMessage;

import java.util.List;

/**
 * Publishes serialized messages.
 */
public interface Publisher {
    void publish(List<SerializedMessage> messages) ;
}
