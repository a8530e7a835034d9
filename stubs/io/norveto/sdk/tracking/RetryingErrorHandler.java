// Stand-in for the platform SDK: retries a failed batch with a growing delay until it succeeds, so no batch is lost.
package io.norveto.sdk.tracking;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RetryingErrorHandler implements ErrorHandler {
    private final Duration initialDelay;
    private final Duration maxDelay;

    public RetryingErrorHandler() {
        this(Duration.ofSeconds(1), Duration.ofSeconds(30));
    }

    public RetryingErrorHandler(Duration initialDelay, Duration maxDelay) {
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
    }

    /**
     * Blocks the calling tracker until the retry succeeds. An interrupt (the tracker is being stopped) ends the
     * retries by throwing, so the tracker does not store a position for the failed batch.
     */
    @Override
    public void handleError(Throwable error, String errorMessage, Runnable retryFunction) {
        log.error("{}. Retrying.", errorMessage, error);
        Duration delay = initialDelay;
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
                delay = delay.multipliedBy(2).compareTo(maxDelay) > 0 ? maxDelay : delay.multipliedBy(2);
            }
        }
    }
}
