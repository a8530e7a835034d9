/*
 * Query that loads the visualization aggregate for the given id and returns its current state, as
 * built by the updates applied to it.
 */
package io.norveto.auditlog.visualizations.api;

import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.NotNull;

public record GetVisualization(@NotNull VisualizationId id) implements Request<Visualization> {
    @HandleQuery
    Visualization handleQuery() {
        return Norveto.loadAggregate(id).get();
    }
}
