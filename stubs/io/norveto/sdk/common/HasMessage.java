// Stand-in for the platform SDK: anything that carries a payload and metadata.
package io.norveto.sdk.common;

import io.norveto.common.api.Metadata;

public interface HasMessage {
    <R> R getPayload();

    Metadata getMetadata();

    String getMessageId();
}
