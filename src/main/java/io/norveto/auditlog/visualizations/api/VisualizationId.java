/*
 * Typed identifier for Visualization aggregates, wrapping the raw string id.
 */
package io.norveto.auditlog.visualizations.api;

import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.sdk.modeling.Id;

public class VisualizationId extends Id<Visualization> {
    public VisualizationId(String id) {
        super(id);
    }
}
