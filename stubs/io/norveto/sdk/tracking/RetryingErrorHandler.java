// Stand-in for the platform SDK: retries a failed batch with a growing delay until it succeeds, so no batch is lost.
package io.norveto.sdk.tracking;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RetryingErrorHandler implements ErrorHandler {
    private static final Duration INITIAL_DELAY = Duration.ofSeconds(1);
    private static final Duration MAX_DELAY = Duration.ofSeconds(30);

    /**
     * Blocks the calling tracker until the retry succeeds. An interrupt (the tracker is being stopped) ends the
     * retries by throwing, so the tracker does not store a position for the failed batch.
     */
    @Override
    public void handleError(Throwable error, String errorMessage, Runnable retryFunction) {
        log.error("{}. Retrying.", errorMessage, error);
        Duration delay = INITIAL_DELAY;
        for (int attempt = 1; ; attempt++) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Retry interrupted: " + errorMessage, error);
            }
            try {
                retryFunction.run();
                log.info("{}. Retry {} succeeded.", errorMessage, attempt);
                return;
            } catch (Throwable e) {
                log.warn("{}. Retry {} failed: {}", errorMessage, attempt, e.toString());
                delay = delay.multipliedBy(2).compareTo(MAX_DELAY) > 0 ? MAX_DELAY : delay.multipliedBy(2);
            }
        }
    }
}
