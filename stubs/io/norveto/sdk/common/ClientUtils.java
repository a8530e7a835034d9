// Stand-in for the platform SDK: small time helpers.
package io.norveto.sdk.common;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalUnit;

public final class ClientUtils {
    private ClientUtils() {
    }

    /**
     * Truncates to the start of the unit. Instants are truncated in UTC, so DAYS gives midnight UTC; units above
     * days (weeks, months, years) truncate date-based temporals to the first day of that unit.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Temporal> T truncate(T temporal, TemporalUnit unit) {
        if (unit instanceof ChronoUnit chronoUnit && chronoUnit.compareTo(ChronoUnit.DAYS) > 0) {
            if (temporal instanceof Instant instant) {
                return (T) truncate(instant.atOffset(ZoneOffset.UTC), unit).toInstant();
            }
            Temporal day = truncate(temporal, ChronoUnit.DAYS);
            return (T) switch (chronoUnit) {
                case WEEKS -> day.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
                case MONTHS -> day.with(TemporalAdjusters.firstDayOfMonth());
                case YEARS -> day.with(TemporalAdjusters.firstDayOfYear());
                default -> throw new IllegalArgumentException("Unsupported truncation unit: " + unit);
            };
        }
        if (temporal instanceof Instant instant) {
            return (T) instant.truncatedTo(unit);
        }
        if (temporal instanceof OffsetDateTime dateTime) {
            return (T) dateTime.truncatedTo(unit);
        }
        if (temporal instanceof ZonedDateTime dateTime) {
            return (T) dateTime.truncatedTo(unit);
        }
        if (temporal instanceof LocalDateTime dateTime) {
            return (T) dateTime.truncatedTo(unit);
        }
        if (temporal instanceof LocalTime time) {
            return (T) time.truncatedTo(unit);
        }
        throw new IllegalArgumentException("Cannot truncate " + temporal.getClass().getName());
    }
}
