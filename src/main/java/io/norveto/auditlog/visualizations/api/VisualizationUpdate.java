/*
 * Shared handling for visualization commands: each one is routed by its id, then handled by
 * loading that aggregate, asserting and applying the command, and returning the resulting state.
 */
package io.norveto.auditlog.visualizations.api;

import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.publishing.routing.RoutingKey;
import io.norveto.sdk.tracking.TrackSelf;
import io.norveto.sdk.tracking.handling.HandleCommand;

import jakarta.validation.constraints.NotNull;

@TrackSelf
public interface VisualizationUpdate {
    @NotNull
    @RoutingKey
    VisualizationId id();

    @HandleCommand
    default Visualization handle() {
        return Norveto.loadAggregate(id()).assertAndApply(this).get();
    }
}
