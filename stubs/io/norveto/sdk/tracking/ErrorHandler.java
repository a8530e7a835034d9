// Stand-in for the platform SDK: decides what happens when a tracker's batch fails.
package io.norveto.sdk.tracking;

public interface ErrorHandler {
    void handleError(Throwable error, String errorMessage, Runnable retryFunction);
}
