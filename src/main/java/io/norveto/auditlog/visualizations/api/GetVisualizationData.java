/*
 * Answers a query for the chart data of a stored visualization. It loads the Visualization
 * aggregate, converts its stored JSON query back into a request, and passes that through
 * ApplicationLogAccess.scope. It then runs the request and reshapes the result into a
 * VisualizationDataResponse. An unknown id, or a query that does not end up as a LogRequest, fails
 * with IllegalCommandException.
 */
package io.norveto.auditlog.visualizations.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.norveto.auditlog.publishers.ApplicationLogAccess;
import io.norveto.auditlog.publishers.api.SearchLogResponse;
import io.norveto.auditlog.publishers.api.SearchLogStatsResponse;
import io.norveto.auditlog.publishers.api.common.LogRequest;
import io.norveto.auditlog.visualizations.api.model.Visualization;
import io.norveto.auditlog.visualizations.api.model.VisualizationDataResponse;
import io.norveto.auditlog.visualizations.api.model.VisualizationDataResponse.TermsBucket;
import io.norveto.auditlog.visualizations.api.model.VisualizationDataResponse.TimeBucket;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.IllegalCommandException;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record GetVisualizationData(@NotNull VisualizationId id) implements Request<VisualizationDataResponse> {
    /**
     * Runs the log query stored in the visualization, scoped as on the log routes. Stats buckets
     * with a timestamp become time buckets, those without one terms buckets, and the documents of
     * a search become rows.
     */
    @HandleQuery
    VisualizationDataResponse handleQuery() {
        // A missing aggregate yields null here and is reported with the id.
        Visualization visualization = Norveto.loadAggregate(id).get();
        if (visualization == null) {
            throw new IllegalCommandException("Visualization not found: " + id);
        }
        Object query;
        // A parse failure is not rethrown: query becomes null and goes on to the same LogRequest
        // check as any other value.
        try {
            query = JsonUtils.reader.treeToValue(visualization.query(), Object.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            query = null;
        }
        // The pattern binds request only when scope returns a LogRequest; anything else is
        // refused.
        if (!(ApplicationLogAccess.scope(query) instanceof LogRequest<?> request)) {
            throw new IllegalCommandException("The query of visualization " + id + " is no log request");
        }
        // The result type decides what is filled: a stats response supplies buckets, a search
        // response supplies rows. Any other result gives empty lists alongside the title and type.
        Object result = Norveto.queryAndWait(request);
        List<SearchLogStatsResponse.SearchLogStatsBucket> buckets =
                result instanceof SearchLogStatsResponse stats ? stats.getBuckets() : List.of();
        // Each bucket lands in exactly one list. A bucket with a timestamp keeps its series, while
        // one without keeps its key.
        return new VisualizationDataResponse(id, visualization.title(), visualization.type(),
                buckets.stream().filter(b -> b.getTimestamp() != null)
                        .map(b -> new TimeBucket(b.getTimestamp(), b.getSeries(), b.getCount(), b.getValue())).toList(),
                buckets.stream().filter(b -> b.getTimestamp() == null)
                        .map(b -> new TermsBucket(b.getKey(), b.getCount(), b.getValue())).toList(),
                result instanceof SearchLogResponse search ? search.getData() : List.of());
    }
}
