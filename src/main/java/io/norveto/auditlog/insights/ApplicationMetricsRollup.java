/*
 * Consumes stored metric documents in batches and rolls each one into 15-minute, hourly and daily
 * windows. handle only gathers a batch's documents into one list. When the batch completes,
 * storeMetrics merges every binned window with any stored window of the same id and writes the
 * results with their summaries in a single bulk update.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.insights.api.ApplicationMetrics;
import io.norveto.auditlog.runtime.ConditionalOnMonitoringWrites;
import io.norveto.common.api.search.BulkUpdate;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.Consumer;
import io.norveto.sdk.tracking.handling.HandleDocument;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@ConditionalOnMonitoringWrites("auditlog.insights.enabled")
@Component
@Consumer(name = "AuditlogApplicationMetricsRollup", maxFetchSize = 64)
public class ApplicationMetricsRollup {
    /**
     * Shared executor that gives each binned window its own virtual thread, so the stored-document
     * lookups run concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    @HandleDocument("$applicationMetrics")
    void handle(ApplicationMetrics metrics) {
        // Keyed by this class, so the first message of a batch creates the list and registers the
        // completion callback, and later messages reuse that list.
        var batch = DeserializingMessage.<List<ApplicationMetrics>>computeForBatchIfAbsent(
                ApplicationMetricsRollup.class, key -> {
                    List<ApplicationMetrics> updatedMetrics = new ArrayList<>();
                    // The callback ignores the error argument and stores whatever was gathered.
                    DeserializingMessage.whenBatchCompletes(error -> storeMetrics(updatedMetrics));
                    return updatedMetrics;
                });
        batch.add(metrics);
    }

    void storeMetrics(List<ApplicationMetrics> updatedMetrics) {
        // Keyed by binned id; compute runs one update at a time per key. Two inputs falling in the
        // same hour therefore merge instead of overwriting, and only the first of them fetches the
        // stored document.
        Map<String, ApplicationMetrics> metrics = new ConcurrentHashMap<>();
        Norveto norveto = Norveto.get();
        // Each input yields three binned windows, so a batch of 10 documents starts 30 tasks. Each
        // task runs under norveto.apply so static calls resolve on the executor thread.
        CompletableFuture.allOf(updatedMetrics.stream()
                .flatMap(metric -> Stream.of(metric.bin(ChronoField.MINUTE_OF_HOUR, 15), metric.bin(ChronoUnit.HOURS),
                                             metric.bin(ChronoUnit.DAYS)))
                .map(binned -> CompletableFuture.runAsync(() -> norveto.apply(
                        ignored -> metrics.compute(binned.getId(), (id, existing) -> Optional.ofNullable(existing)
                                .or(() -> Norveto.getDocument(
                                        id, binned.getCollection(), ApplicationMetrics.class))
                                .map(current -> current.merge(binned)).orElse(binned))), EXECUTOR)).toArray(
                        CompletableFuture[]::new)).join();
        // Each merged window produces two updates: the window and its summary.
        List<BulkUpdate> updates = metrics.values().stream()
                .flatMap(ApplicationMetricTimelineStore::updates).toList();
        // Joining keeps the batch from completing before the write finishes.
        Norveto.get().documentStore().bulkUpdate(updates).join();
    }
}
