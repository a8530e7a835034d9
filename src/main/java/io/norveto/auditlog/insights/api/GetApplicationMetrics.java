/*
 * Handles a query for application metrics over a time window, filling in defaults when fields are
 * null. The end defaults to the next full hour, the start to one day before the end, and the
 * resolution to a bucket size chosen from the window length. The resolution selects the metrics
 * collection that gets searched. Read values through the accessors, never the raw fields, so these
 * defaults apply.
 */
package io.norveto.auditlog.insights.api;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.ClientUtils;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public record GetApplicationMetrics(Instant start, Instant end, TimeResolution resolution)
        implements Request<List<ApplicationMetrics>> {
    
    public GetApplicationMetrics(Instant start, Instant end) {
        this(start, end, null);
    }

    @HandleQuery
    List<ApplicationMetrics> handle() {
        // Resolving collection() first calls the accessors, so a null resolution is derived from
        // the window.
        return Norveto.search(collection()).inPeriod(start(), end()).fetchAll(ApplicationMetrics.class);
    }

    String collection() {
        return switch (resolution()) {
            case minute -> ApplicationMetrics.APPLICATION_MINUTE;
            case quarter_hour -> ApplicationMetrics.APPLICATION_QUARTER_HOUR;
            case hour -> ApplicationMetrics.APPLICATION_HOUR;
            case day -> ApplicationMetrics.APPLICATION_DAY;
        };
    }

    public Instant start() {
        return start == null ? end().minus(Duration.ofDays(1)) : start;
    }

    public Instant end() {
        // The current time is rounded down to the hour, then one hour is added: 10:25 becomes
        // 11:00.
        return end == null ? ClientUtils.truncate(Norveto.currentTime(), ChronoUnit.HOURS).plus(1, ChronoUnit.HOURS) : end;
    }

    public TimeResolution resolution() {
        if (resolution != null) {
            return resolution;
        }
        // Example: a 6h59m window has 419 minutes, which is over 60, but toHours truncates to 6,
        // so it resolves to quarter_hour.
        Duration duration = Duration.between(start(), end()).abs();
        if (duration.toMinutes() <= 60) {
            return TimeResolution.minute;
        }
        if (duration.toHours() <= 6) {
            return TimeResolution.quarter_hour;
        }
        if (duration.toHours() <= 48) {
            return TimeResolution.hour;
        }
        return TimeResolution.day;
    }
}
