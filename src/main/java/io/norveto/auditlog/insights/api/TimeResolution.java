/*
 * Fixed time-series bucket sizes of one minute, fifteen minutes, one hour and one day, with lookup
 * from a Duration.
 */
package io.norveto.auditlog.insights.api;

import java.time.Duration;
import java.util.Arrays;

public enum TimeResolution {
    minute(Duration.ofMinutes(1)), quarter_hour(Duration.ofMinutes(15)), hour(Duration.ofHours(1)), day(Duration.ofDays(1));

    private final Duration duration;

    TimeResolution(Duration duration) {
        this.duration = duration;
    }

    public Duration duration() {
        return duration;
    }

    public static TimeResolution fromDuration(Duration duration) {
        // Only an exact Duration match is accepted; 30 minutes or 90 seconds throws
        // IllegalArgumentException instead of rounding to the nearest resolution.
        return Arrays.stream(TimeResolution.values())
                .filter(resolution -> resolution.duration.equals(duration))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Duration did not match any resolution"));

    }
}
