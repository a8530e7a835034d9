/*
 * On application start, a virtual thread copies every stored window in the day and hour metric
 * collections into the matching summary timeline collection, in batches of ten. Each copy is
 * indexed over the window's period with ifNotExists set. Once a collection has been fully
 * streamed, a true flag is stored under its name in STATE_COLLECTION, and later starts skip it
 * through isComplete. Failures are retried every 30 seconds. Shutdown interrupts the worker, which
 * stops between batches without writing the flag.
 */
package io.norveto.auditlog.insights;

import io.norveto.auditlog.insights.api.ApplicationMetricSummary;
import io.norveto.auditlog.runtime.ConditionalOnMonitoringWrites;
import io.norveto.common.api.search.BulkUpdate;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.search.SearchHit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Backfills the timeline index from existing insight metric windows. */
@Slf4j
@Component
@ConditionalOnMonitoringWrites("auditlog.insights.enabled")
public class ApplicationMetricTimelineBackfill {
    /**
     * Holds one boolean document per source collection, keyed by that collection's name.
     */
    public static final String STATE_COLLECTION = "$application_timeline_backfill";

    /**
     * Used both as the fetch size of the search stream and as the number of updates per bulk
     * write.
     */
    private static final int BATCH_SIZE = 10;
    /**
     * Pause after each batch written; the public constructor sets one second.
     */
    private final Duration batchDelay;

    /**
     * Looks up the document whose id is the collection name; when it is absent the collection
     * counts as not done.
     */
    public static boolean isComplete(String collection) {
        return Norveto.getDocument(collection, STATE_COLLECTION, Boolean.class).orElse(false);
    }

    public ApplicationMetricTimelineBackfill() {
        this(Duration.ofSeconds(1));
    }

    ApplicationMetricTimelineBackfill(Duration batchDelay) {
        this.batchDelay = batchDelay;
    }

    @EventListener(ApplicationReadyEvent.class)
    void start() {
        Norveto norveto = Norveto.get();
        // Wrapping the loop in norveto.apply makes the static Norveto calls in backfill resolve to
        // this instance on the new thread.
        Thread worker = Thread.ofVirtual().name("insights-timeline-backfill").start(
                () -> norveto.apply(ignored -> {
                    for (String collection : List.of("$application_day", "$application_hour")) {
                        // Retries one collection until it succeeds. Once the interrupt flag is
                        // set, this and every later collection's loop exit at once.
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                backfill(collection);
                                break;
                            } catch (InterruptedException e) {
                                // Restoring the flag is what ends the retry loop.
                                Thread.currentThread().interrupt();
                            } catch (Exception e) {
                                log.warn("Timeline backfill failed for {}; retrying in 30 seconds", collection, e);
                                try {
                                    Thread.sleep(Duration.ofSeconds(30));
                                } catch (InterruptedException interrupted) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    }
                    return null;
                }));
        norveto.beforeShutdown(worker::interrupt);
    }

    void backfill(String collection) throws InterruptedException {
        if (isComplete(collection)) {
            return;
        }
        // Counts source windows read, including those whose summary already existed.
        long count = 0;
        try (Stream<SearchHit<ApplicationMetricSummary>> hits = Norveto.search(collection)
                .streamHits(ApplicationMetricSummary.class, BATCH_SIZE)) {
            var iterator = hits.iterator();
            while (iterator.hasNext()) {
                // Throwing here closes the stream and skips the completion flag, so the next start
                // scans the collection again.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                List<BulkUpdate> updates = new ArrayList<>(BATCH_SIZE);
                while (updates.size() < BATCH_SIZE && iterator.hasNext()) {
                    var hit = iterator.next();
                    updates.add(Norveto.prepareIndex(hit.getValue())
                            .collection(ApplicationMetricSummary.collection(collection))
                            .id(hit.getId())
                            .period(hit.getTimestamp(), hit.getEnd())
                            .ifNotExists(true)
                            .toBulkUpdate());
                }
                // Waiting for each write keeps at most one batch in flight.
                Norveto.get().documentStore().bulkUpdate(updates).join();
                count += updates.size();
                Thread.sleep(batchDelay);
            }
        }
        // Reached only after the whole stream is consumed. indexAndWait makes the flag readable
        // before the log line.
        Norveto.prepareIndex(true).collection(STATE_COLLECTION).id(collection).indexAndWait();
        log.info("Timeline backfill complete for {}: {} source windows inspected", collection, count);
    }
}
