/*
 * Defines the saved visualization record. It is an aggregate stored in the saved_visualizations
 * collection, marked searchable, and publishes events only when modified. query and options hold
 * raw JSON trees, and the two timestamps are sortable.
 */
package io.norveto.auditlog.visualizations.api.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.visualizations.api.VisualizationId;
import io.norveto.common.search.Sortable;
import io.norveto.sdk.modeling.Aggregate;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;

import java.time.Instant;

@Aggregate(searchable = true, collection = "saved_visualizations", eventPublication = EventPublication.IF_MODIFIED)
public record Visualization(
        @EntityId VisualizationId id,
        String title,
        String type,
        JsonNode query,
        JsonNode options,
        @Sortable Instant createdAt,
        @Sortable Instant updatedAt) {

    /**
     * Accessors are declared explicitly so the id and sort annotations also sit on the methods.
     */
    @EntityId
    public VisualizationId id() {
        return id;
    }

    @Sortable
    public Instant createdAt() {
        return createdAt;
    }

    @Sortable
    public Instant updatedAt() {
        return updatedAt;
    }
}
