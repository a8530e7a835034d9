// Stand-in for the platform SDK: how a failing task is retried (delay, per-failure delay, failure logging).
package io.norveto.common;

import lombok.Builder;
import lombok.Value;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Function;

/** Retries without limit. */
@Value
@Builder
public class RetryConfiguration {
    @Builder.Default
    Duration delay = Duration.ofSeconds(1);
    Function<RetryStatus, Duration> delayFunction;
    Consumer<RetryStatus> exceptionLogger;

    /** The delay function's result, or the fixed delay when it gives none. */
    public Duration resolveDelay(RetryStatus status) {
        Duration result = delayFunction == null ? null : delayFunction.apply(status);
        return result == null ? delay : result;
    }

    @Value
    public static class RetryStatus {
        RetryConfiguration retryConfiguration;
        Throwable exception;
        int numberOfTimesRetried;
    }
}
