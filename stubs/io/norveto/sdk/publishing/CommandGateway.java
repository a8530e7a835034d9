// Stand-in for the platform SDK: sends commands; the future completes with the handler's result.
package io.norveto.sdk.publishing;

import io.norveto.sdk.common.Message;

import java.util.concurrent.CompletableFuture;

public interface CommandGateway {
    <R> CompletableFuture<R> send(Message message);

    <R> CompletableFuture<R> send(Object payload);
}
