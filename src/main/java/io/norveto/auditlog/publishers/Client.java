/*
 * Contract for the audit-log storage backend. Documents are written in batches through ingest, and
 * each search query type is answered by its own handle overload, which receives the query and its
 * sender. The SDK annotations mark each overload as a query handler that runs locally with metrics
 * logging.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.authentication.Sender;
import io.norveto.auditlog.publishers.api.SearchLog;
import io.norveto.auditlog.publishers.api.SearchLogHistogram;
import io.norveto.auditlog.publishers.api.SearchLogHistogramResponse;
import io.norveto.auditlog.publishers.api.SearchLogResponse;
import io.norveto.auditlog.publishers.api.SearchLogStats;
import io.norveto.auditlog.publishers.api.SearchLogStatsResponse;
import io.norveto.auditlog.publishers.api.SearchLogTerms;
import io.norveto.auditlog.publishers.api.SearchLogTermsResponse;
import io.norveto.auditlog.publishers.api.SearchTraceBranches;
import io.norveto.auditlog.publishers.api.SearchTraceBranchesResponse;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.common.MessageType;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.LocalHandler;

import java.util.List;

public interface Client {

    /**
     * Hook for implementations that must finish starting before use; the default returns at once.
     */
    default void waitForReady() {
    }

    /**
     * Returns whether storage acknowledged the batch. DefaultPublisher treats false as a failure
     * and throws.
     */
    boolean ingest(MessageType messageType, List<IndexedDocument> documents);

    @HandleQuery
    @LocalHandler(logMetrics = true)
    SearchLogResponse handle(SearchLog query, Sender sender);

    @HandleQuery
    @LocalHandler(logMetrics = true)
    SearchLogHistogramResponse handle(SearchLogHistogram query, Sender sender);

    @HandleQuery
    @LocalHandler(logMetrics = true)
    SearchLogTermsResponse handle(SearchLogTerms query, Sender sender);

    @HandleQuery
    @LocalHandler(logMetrics = true)
    SearchLogStatsResponse handle(SearchLogStats query, Sender sender);

    @HandleQuery
    @LocalHandler(logMetrics = true)
    SearchTraceBranchesResponse handle(SearchTraceBranches query, Sender sender);
}
