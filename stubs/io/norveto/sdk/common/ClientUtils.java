// Stand-in for the platform SDK: small time helpers.
package io.norveto.sdk.common;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalUnit;

public final class ClientUtils {
    private ClientUtils() {
    }

    /** Truncates an Instant (in UTC, so DAYS gives midnight UTC) or an OffsetDateTime to the start of the unit. */
    @SuppressWarnings("unchecked")
    public static <T extends Temporal> T truncate(T temporal, TemporalUnit unit) {
        if (temporal instanceof Instant instant) {
            return (T) instant.truncatedTo(unit);
        }
        if (temporal instanceof OffsetDateTime dateTime) {
            return (T) dateTime.truncatedTo(unit);
        }
        throw new IllegalArgumentException("Cannot truncate " + temporal.getClass().getName());
    }
}
