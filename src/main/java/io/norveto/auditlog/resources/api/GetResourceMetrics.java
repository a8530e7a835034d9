/*
 * Query for resource metrics between two instants, answered with a ResourceMetrics result and
 * checked by bean validation before it is handled.
 */
package io.norveto.auditlog.resources.api;

import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.time.Instant;

public record GetResourceMetrics(@NotNull Instant start,
                                 @NotNull Instant end) implements Request<ResourceMetrics> {
    private static final Duration MAXIMUM_RANGE = Duration.ofDays(366);

    @AssertTrue(message = "Resource metric range must end after it starts and may not exceed 366 days")
    boolean hasValidRange() {
        // A null endpoint passes here so that only @NotNull reports it. The range must be strictly
        // increasing: equal instants fail. A span of exactly 366 days passes, and 367 days fails.
        return start == null || end == null
                || start.isBefore(end) && Duration.between(start, end).compareTo(MAXIMUM_RANGE) <= 0;
    }
}
