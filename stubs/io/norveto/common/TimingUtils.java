// Stand-in for the platform SDK: runs a task again after a delay until it succeeds.
package io.norveto.common;

import lombok.SneakyThrows;

import java.time.Duration;
import java.util.concurrent.Callable;

public final class TimingUtils {
    private TimingUtils() {
    }

    /** On each failure: log through the configuration, sleep its delay, run the task again. */
    @SneakyThrows(InterruptedException.class)
    public static <T> T retryOnFailure(Callable<T> task, RetryConfiguration configuration) {
        for (int retries = 0; ; retries++) {
            try {
                return task.call();
            } catch (Exception e) {
                RetryConfiguration.RetryStatus status = new RetryConfiguration.RetryStatus(configuration, e, retries);
                if (configuration.getExceptionLogger() != null) {
                    configuration.getExceptionLogger().accept(status);
                }
                Duration delay = configuration.resolveDelay(status);
                if (delay != null && !delay.isNegative() && !delay.isZero()) {
                    Thread.sleep(delay.toMillis());
                }
            }
        }
    }
}
