/*
 * Parameterless query that returns every Visualization found by searching that document type, with
 * all results fetched through fetchAll.
 */
package io.norveto.auditlog.visualizations.api;

import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import java.util.List;

public record ListVisualizations() implements Request<List<Visualization>> {
    @HandleQuery
    List<Visualization> handleQuery() {
        return Norveto.search(Visualization.class).fetchAll();
    }
}
