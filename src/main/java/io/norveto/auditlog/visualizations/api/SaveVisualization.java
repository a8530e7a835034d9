/*
 * Command that creates or replaces a visualization with the given title, type, query and options.
 * Applying it builds a fresh Visualization from the command's fields, and takes only the creation
 * time from the previous state.
 */
package io.norveto.auditlog.visualizations.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.eventsourcing.Apply;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record SaveVisualization(@NotNull VisualizationId id,
                                @NotBlank String title,
                                @NotBlank String type,
                                JsonNode query,
                                JsonNode options) implements VisualizationUpdate {

    /**
     * Creates or overwrites the visualization. createdAt is kept from the existing one, and only
     * updatedAt moves to the current Norveto time.
     */
    @Apply
    Visualization apply(@Nullable Visualization existing) {
        // One instant is read and used for both timestamps, so a first save has createdAt equal to
        // updatedAt.
        Instant now = Norveto.currentTime();
        return new Visualization(id, title, type, safeCopy(query), safeCopy(options),
                existing == null ? now : existing.createdAt(), now);
    }

    private JsonNode safeCopy(JsonNode source) {
        // A null or JSON-null node becomes an empty object, so the stored query and options are
        // never null. Other nodes are deep-copied, so later changes to the command's nodes leave
        // the stored state alone.
        return source == null || source.isNull() ? JsonNodeFactory.instance.objectNode() : source.deepCopy();
    }
}
