/*
 * Names the tracking configuration to stop by its id only.
 */
package io.norveto.auditlog.publishers.configuration;

import jakarta.validation.constraints.NotNull;

public record StopTracking(@NotNull TrackingConfigurationId trackingConfigurationId) {
}
