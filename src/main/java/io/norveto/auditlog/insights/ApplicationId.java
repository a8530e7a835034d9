/*
 * Identifies an application from a metric's tags: a missing client name tag becomes "$unknown",
 * while the application id tag may stay null.
 */
package io.norveto.auditlog.insights;

import io.micrometer.core.instrument.Meter;

import java.util.Optional;

import lombok.NonNull;

public record ApplicationId(@NonNull String name, String id) {

    public ApplicationId(Meter.Id meterId) {
        this(Optional.ofNullable(meterId.getTag(InsightMetricsUtils.CORRELATION_DATA.getClientNameKey()))
                     .orElse("$unknown"),
             meterId.getTag(InsightMetricsUtils.CORRELATION_DATA.getApplicationIdKey()));
    }

}
