/*
 * Carries a full configuration to start; @Valid cascades bean validation into the nested
 * configuration.
 */
package io.norveto.auditlog.publishers.configuration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public record StartTracking(
        @NotNull @Valid TrackingConfiguration configuration) {
}
