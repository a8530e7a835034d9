/*
 * Viewer-level query that loads the tracking configuration aggregate for the given id and returns
 * its current state as the response.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.auditlog.authentication.RequiresRole;
import io.norveto.auditlog.authentication.Role;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.NotNull;

@RequiresRole(Role.viewer)
public record GetTrackingConfiguration(
        @NotNull TrackingConfigurationId id) implements Request<TrackingConfiguration> {

    @HandleQuery
    TrackingConfiguration handleQuery() {
        return Norveto.loadAggregate(id).get();
    }
}
