/*
 * Command that deletes a visualization: its apply step ignores the current state and returns null
 * as the aggregate's new state.
 */
package io.norveto.auditlog.visualizations.api;

import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.sdk.persisting.eventsourcing.Apply;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

public record DeleteVisualization(@NotNull VisualizationId id) implements VisualizationUpdate {

    @Apply
    Visualization apply(@Nullable Visualization visualization) {
        return null;
    }
}
