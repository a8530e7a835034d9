/*
 * Keeps a bounded, time-limited audit log in one document-store collection and answers log, terms,
 * histogram, stats and trace-branch queries against it. An in-memory index (the retained map, the
 * oldest set and the byte total) mirrors what is stored. The first waitForReady call loads that
 * index from the collection, and it is then trimmed by expire on every ingest and by a background
 * task every second. Each query handler builds a Search through search(), which maps request field
 * names to store paths with path(). When a free-text term is given, rows are streamed and
 * re-checked in memory with SearchText; otherwise the handlers use store-side count and groupBy.
 * Every change to the index happens while holding this object's monitor.
 */
package io.norveto.auditlog.publishers.documentstore;

import io.norveto.auditlog.authentication.Sender;
import io.norveto.auditlog.publishers.ApplicationLogAccess;
import io.norveto.auditlog.publishers.Client;
import io.norveto.auditlog.publishers.SearchText;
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
import io.norveto.auditlog.publishers.api.common.SortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.common.Guarantee;
import io.norveto.common.MessageType;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.Group;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.api.search.constraints.AnyConstraint;
import io.norveto.common.api.search.constraints.BetweenConstraint;
import io.norveto.common.api.search.constraints.ContainsConstraint;
import io.norveto.common.api.search.constraints.ExistsConstraint;
import io.norveto.common.api.search.constraints.MatchConstraint;
import io.norveto.common.api.search.constraints.NotConstraint;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.persisting.search.DefaultDocumentStore;
import io.norveto.sdk.persisting.search.DocumentStore;
import io.norveto.sdk.persisting.search.Search;
import io.norveto.sdk.persisting.search.SearchHit;

import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when the AUDITLOG_PUBLISHER property equals "testserver".
 */
@Component
@ConditionalOnProperty(name = "AUDITLOG_PUBLISHER", havingValue = "testserver")
public class DocumentStoreClient implements Client, AutoCloseable {
    /**
     * Every stored record lives in this collection; both deletes and searches address it by this
     * name.
     */
    public static final String COLLECTION = "$dev.auditlog";

    /**
     * Called in waitForReady rather than in the constructor, and called again after a failed load.
     */
    private final Supplier<DocumentStore> storeSupplier;
    private final long maxRecords;
    private final long maxBytes;
    private final Duration retention;
    private final Clock clock;
    /**
     * Maps each kept id to its Entry; must always hold exactly the entries in oldest, and bytes
     * must equal the sum of their sizes.
     */
    private final Map<String, Entry> retained = new HashMap<>();
    /**
     * Ordered by timestamp and then by id, so first() is the next record to evict and two records
     * with equal timestamps stay distinct.
     */
    private final NavigableSet<Entry> oldest = new TreeSet<>(Comparator.comparing(Entry::timestamp)
                                                               .thenComparing(Entry::id));
    /**
     * A single daemon thread, so pending retention runs never keep the JVM alive.
     */
    private final ScheduledExecutorService cleanup = Executors.newSingleThreadScheduledExecutor(
            r -> {
                Thread t = new Thread(r, "auditlog-retention");
                t.setDaemon(true);
                return t;
            });
    /**
     * Null until a load succeeds, and reset to null when a load fails.
     */
    private DocumentStore store;
    private long bytes;
    /**
     * Counts every record removed by expiry or eviction; rejected counts documents dropped by
     * ingest.
     */
    private long evicted;
    private long rejected;
    /**
     * Volatile because the cleanup thread writes it outside the lock when a run fails, and
     * storageStatus reads it.
     */
    private volatile String retentionError;

    /**
     * bytes is the length of the serialized document, the same measure the byte budget is checked
     * against.
     */
    private record Entry(String id, long bytes, Instant timestamp) {
    }

    /**
     * Defaults are 5000 records, 8388608 bytes (8 MiB) and 15 minutes; a non-numeric property
     * fails here, at construction.
     */
    public DocumentStoreClient() {
        this(() -> Norveto.get().documentStore(),
             Long.parseLong(ApplicationProperties.getProperty("AUDITLOG_MAX_RECORDS", "5000")),
             Long.parseLong(ApplicationProperties.getProperty("AUDITLOG_MAX_BYTES", "8388608")),
             Duration.parse(ApplicationProperties.getProperty("AUDITLOG_RETENTION", "PT15M")),
             Clock.systemUTC());
    }

    public DocumentStoreClient(Supplier<DocumentStore> storeSupplier, long maxRecords, long maxBytes,
                               Duration retention, Clock clock) {
        // Both limits and the retention must be strictly positive; a zero retention would expire
        // every record at once.
        if (maxRecords < 1 || maxBytes < 1 || retention.isNegative() || retention.isZero()) {
            throw new IllegalArgumentException("Positive monitoring limits required");
        }
        this.storeSupplier = storeSupplier;
        this.maxRecords = maxRecords;
        this.maxBytes = maxBytes;
        this.retention = retention;
        this.clock = clock;
    }

    /**
     * Idempotent once loaded; both the query paths and ingest call it first, so the first use of
     * any of them triggers the load.
     */
    @Override
    public synchronized void waitForReady() {
        if (store != null) {
            return;
        }
        store = storeSupplier.get();
        try {
            // Re-serializes each stored hit with the store's own serializer, so a size measured
            // after a restart equals the size ingest measured for the same document.
            try (Stream<SearchHit<Map>> hits = store.search(COLLECTION).sortByTimestamp(false).streamHits(Map.class, 200)) {
                hits.forEach(hit -> {
                    var serialized = store.getSerializer().toDocument(hit.getValue(), hit.getId(), COLLECTION,
                                                                       hit.getTimestamp(), hit.getTimestamp());
                    Entry entry = new Entry(hit.getId(), ((byte[]) serialized.getDocument().getValue()).length,
                                            hit.getTimestamp());
                    retained.put(hit.getId(), entry);
                    oldest.add(entry);
                    bytes += ((byte[]) serialized.getDocument().getValue()).length;
                });
            }
            // Records from an earlier run that are now too old or over the limits are deleted
            // before the client counts as ready.
            expire();
        } catch (RuntimeException e) {
            // Not ready: the next call loads the collection again from the start.
            store = null;
            retained.clear();
            oldest.clear();
            bytes = 0;
            throw e;
        }
        // Reached only after a successful load, so the task is scheduled once; fixed delay means a
        // slow run never overlaps the next one.
        cleanup.scheduleWithFixedDelay(() -> {
            try {
                synchronized (this) {
                    expire();
                    retentionError = null;
                }
            } catch (Exception e) {
                // Caught so the periodic task keeps running, since an exception escaping a
                // scheduled task cancels its later runs; the next successful run clears the
                // message.
                retentionError = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Each document is either rejected (counted, then skipped) or indexed after evicting older
     * records until it fits. The method returns true even when every document was rejected.
     */
    @Override
    public synchronized boolean ingest(MessageType type, List<IndexedDocument> documents) {
        waitForReady();
        expire();
        // Indexing goes through the search client of DefaultDocumentStore, so any other store
        // implementation is refused here.
        if (!(store instanceof DefaultDocumentStore defaultStore)) {
            throw new IllegalStateException("Local auditlog requires the SDK document serializer/search client");
        }
        for (IndexedDocument document : documents) {
            Map<String, Object> body = body(document);
            Instant time = document.getIndexTimestamp();
            // With a 15-minute retention and a clock at 12:00, a document stamped 11:44 is
            // rejected, because expire would delete it at once.
            if (time == null || time.isBefore(clock.instant().minus(retention))) {
                rejected++;
                continue;
            }
            // The id joins source namespace (default "public"), message type and message index, so
            // re-ingesting the same triple replaces the earlier record instead of adding one.
            String source = Objects.toString(value(body, "metadata.sourceNamespace"), "public");
            String id = source + "/" + document.getMessageType() + "/" + document.getMessageIndex();
            var serialized = store.getSerializer().toDocument(body, id, COLLECTION, time, time);
            long size = ((byte[]) serialized.getDocument().getValue()).length;
            // A single document larger than the whole byte budget could never fit, even after
            // evicting everything.
            if (size > maxBytes) {
                rejected++;
                continue;
            }
            Entry old = retained.get(id);
            // When the store is full and a new document is older than the oldest kept one, it
            // would be the first evicted, so it is dropped instead of evicting newer records.
            if (old == null && !oldest.isEmpty() && (retained.size() >= maxRecords || bytes + size > maxBytes) &&
                time.isBefore(oldest.first().timestamp())) {
                rejected++;
                continue;
            }
            // A replaced record does not add to the count, and its bytes are freed. Example: with
            // maxRecords 5000 and 5000 kept, a new id needs 5001 > 5000, so one eviction runs; a
            // replacement needs none.
            while (!retained.isEmpty() && (retained.size() + (old == null ? 1 : 0) > maxRecords ||
                                           bytes - (old == null ? 0 : old.bytes()) + size > maxBytes)) {
                remove(oldest.first().id());
                // Eviction may have removed the very record being replaced, so old is read again
                // and the document is then treated as new.
                old = retained.get(id);
            }
            // Blocks until the write is stored and updates the index only afterwards, so a failing
            // write propagates and leaves the index unchanged.
            defaultStore.getSearchClient().index(List.of(serialized), Guarantee.STORED, false).join();
            // The old ordering entry must go explicitly because its timestamp may differ from the
            // new one; retained.put alone would leave it behind in oldest.
            if (old != null) {
                bytes -= old.bytes();
                oldest.remove(old);
            }
            Entry entry = new Entry(id, size, time);
            retained.put(id, entry);
            oldest.add(entry);
            bytes += size;
        }
        return true;
    }

    /**
     * Age comes first, then size, so the size limits always drop the oldest survivors.
     */
    private void expire() {
        Instant cutoff = clock.instant().minus(retention);
        while (!oldest.isEmpty() && oldest.first().timestamp().isBefore(cutoff)) {
            remove(oldest.first().id());
        }
        while (retained.size() > maxRecords || bytes > maxBytes) {
            remove(oldest.first().id());
        }
    }

    /**
     * Deletes from the store before touching the index, so a failed delete propagates and leaves
     * the index as it was.
     */
    private void remove(String id) {
        store.deleteDocument(id, COLLECTION, Guarantee.STORED).join();
        Entry old = retained.remove(id);
        if (old != null) {
            oldest.remove(old);
            bytes -= old.bytes();
            evicted++;
        }
    }

    /**
     * A synchronized snapshot of the limits and counters; calling it also loads the index if that
     * has not happened yet.
     */
    public synchronized Map<String, Object> storageStatus() {
        waitForReady();
        Map<String, Object> status = new LinkedHashMap<>(Map.of(
                "records", retained.size(), "serializedBytes", bytes, "maxRecords", maxRecords,
                "maxBytes", maxBytes, "retention", retention.toString(), "evicted", evicted, "rejected", rejected));
        if (retentionError != null) {
            status.put("retentionError", retentionError);
        }
        return status;
    }

    /**
     * Converts the document to a map with Jackson and then fills defaults without overwriting
     * existing keys: category, metadata map, $traceId, $topic and _msg. These are the keys that
     * path() and value() read.
     */
    static Map<String, Object> body(IndexedDocument document) {
        @SuppressWarnings("unchecked")
        Map<String, Object> body = JacksonSerializer.defaultObjectMapper.convertValue(document, Map.class);
        // Stored as one top-level key whose name contains a dot, which is why path() escapes that
        // dot.
        body.putIfAbsent("fzc.logCategory", document.getMessageType().name().toLowerCase(Locale.ROOT));
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = (Map<String, Object>) body.computeIfAbsent("metadata", k -> new LinkedHashMap<>());
        // Without an explicit trace id, the message index serves as one, so trace-branch lookups
        // can still match.
        metadata.putIfAbsent("$traceId", document.getMessageIndex());
        if (!metadata.containsKey("$topic") && metadata.containsKey("topic")) {
            metadata.put("$topic", metadata.get("topic"));
        }
        body.putIfAbsent("_msg", document.getSimpleType() == null ? document.getMessageType().name() : document.getSimpleType());
        return body;
    }

    /**
     * Uses "/" between nested segments and "\\." for a literal dot. Example: "metadata.a.b"
     * becomes "metadata/a\\.b", the key "a.b" inside metadata. Unknown names pass through
     * unchanged.
     */
    static String path(String field) {
        if (field == null) {
            return null;
        }
        return switch (field) {
            case "timestamp", "_time" -> "indexTimestamp";
            case "message" -> "_msg";
            case "topic" -> "metadata/$topic";
            case "fzc.logCategory" -> "fzc\\.logCategory";
            default -> field.startsWith("metadata.")
                    ? "metadata/" + field.substring("metadata.".length()).replace(".", "\\.") : field;
        };
    }

    /**
     * Adds one constraint for each filter kind to a search over the collection; each query handler
     * builds its own Search through this method.
     */
    private Search<?> search(List<MessageType> types, String term, List<FacetFilter> facets,
                              List<SortableFilter<?>> ranges) {
        waitForReady();
        Search<?> search = store.search(COLLECTION);
        // Selecting every message type, or none, adds no type constraint at all.
        if (types != null && !types.isEmpty() && !types.containsAll(List.of(MessageType.values()))) {
            search = search.any(types.stream()
                    .map(t -> MatchConstraint.match(t.name(), "messageType"))
                    .toArray(Constraint[]::new));
        }
        // An exact term uses a match constraint whose case flag is the inverse of insensitive; any
        // other term uses contains on each of the term's mapped fields.
        if (term != null && !term.isBlank()) {
            var searchText = SearchText.parse(term, facets);
            String[] paths = searchText.fields().stream().map(DocumentStoreClient::path).toArray(String[]::new);
            search = search.constraint(searchText.exact()
                    ? MatchConstraint.match(searchText.text(), !searchText.insensitive(), paths)
                    : ContainsConstraint.contains(searchText.text(), true, true, paths));
        }
        for (FacetFilter facet : facets == null ? List.<FacetFilter>of() : facets) {
            List<Constraint> include = new ArrayList<>();
            for (Object value : facet.values()) {
                String raw = String.valueOf(value);
                // A "!" prefix excludes that single value; the remaining values of the same facet
                // are grouped into one any constraint.
                boolean exclude = raw.startsWith("!");
                String selected = exclude ? raw.substring(1) : raw;
                // "__absent__" for level selects records that either lack a level field or have an
                // empty one.
                Constraint constraint = "level".equals(facet.facetName()) && "__absent__".equals(selected)
                        ? AnyConstraint.any(NotConstraint.not(ExistsConstraint.exists("level")), MatchConstraint.match("", "level"))
                        : MatchConstraint.match(selected, path(facet.facetName()));
                if (exclude) {
                    search = search.not(constraint);
                } else {
                    include.add(constraint);
                }
            }
            if (!include.isEmpty()) {
                search = search.any(include.toArray(Constraint[]::new));
            }
        }
        // Each range uses the filter's exclusive maximum, on the field's mapped path.
        for (SortableFilter<?> range : ranges == null ? List.<SortableFilter<?>>of() : ranges) {
            search = search.constraint(BetweenConstraint.between(range.getMin(), range.getMaxExclusive(),
                                                                  path(range.getPath())));
        }
        return search;
    }

    /**
     * With a term, filteredSearch re-checks every store hit in memory. Without one, the total,
     * first/last and counts all come from store queries.
     */
    @Override
    public SearchLogResponse handle(SearchLog request, Sender sender) {
        SearchLog query = ApplicationLogAccess.scope(request);
        Search<?> search = search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters());
        if (query.term() != null && !query.term().isBlank()) {
            return filteredSearch(query, search);
        }
        // Counted before the cursor is applied, so total covers the whole selection, not only the
        // rows past the cursor.
        long total = search.count();
        if (query.cursorMessageIndex() != null) {
            // A trailing "L" is stripped, and the cursor becomes an exclusive upper bound, so only
            // messageIndex values below it remain.
            long cursor = Long.parseLong(query.cursorMessageIndex().replace("L", ""));
            search = search.constraint(BetweenConstraint.between(null, Long.toString(cursor), "messageIndex"));
        }
        // Page size defaults to 100 and is clamped to 1..1000; skip is never negative.
        int count = query.pagination() == null ? 100 : Math.min(1000, Math.max(1, query.pagination().count()));
        int skip = query.pagination() == null ? 0 : Math.max(0, query.pagination().from());
        var data = search.sortBy("messageIndex", true).skip(skip).fetch(count, Map.class).stream()
                .map(row -> JacksonSerializer.defaultObjectMapper.convertValue(row, IndexedDocument.class)).toList();
        // Fresh searches without the cursor, so first and last describe the whole selection, not
        // the current page.
        var first = search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters()).sortBy("messageIndex", false).fetch(1, Map.class);
        var last = search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters()).sortBy("messageIndex", true).fetch(1, Map.class);
        // Counts per (messageType, category) pair over the whole selection, read back through the
        // same mapped key.
        var counts = search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters())
                .groupBy("messageType", path("fzc.logCategory")).count().entrySet().stream()
                .map(e -> new SearchLogResponse.MessageTypeCategoryCount(
                        e.getKey().get("messageType"), e.getKey().get(path("fzc.logCategory")), e.getValue())).toList();
        // Message type, category and _msg in the response are taken from the first record.
        return new SearchLogResponse(data, total, first.isEmpty() ? null : time(first.getFirst()).toString(),
                last.isEmpty() ? null : time(last.getFirst()).toString(),
                first.isEmpty() ? null : Objects.toString(first.getFirst().get("messageType"), null),
                first.isEmpty() ? null : Objects.toString(first.getFirst().get("fzc.logCategory"), null),
                first.isEmpty() ? null : Objects.toString(first.getFirst().get("_msg"), null), counts, List.of(), List.of());
    }

    /**
     * Streams the whole selection with 1000 as the batch argument; with a term, a row is kept when
     * any of the term's fields matches. Callers must close the returned stream.
     */
    private Stream<Map> rows(Search<?> search, String term, List<FacetFilter> facets) {
        Stream<Map> rows = search.stream(Map.class, 1000);
        if (term == null || term.isBlank()) {
            return rows;
        }
        var searchText = SearchText.parse(term, facets);
        return rows.filter(row -> searchText.fields().stream().anyMatch(f -> searchText.matches(value(row, f))));
    }

    /**
     * A single pass yields the total, first/last, per-type counts and the page, all with the same
     * in-memory matching.
     */
    private SearchLogResponse filteredSearch(SearchLog query, Search<?> search) {
        List<IndexedDocument> data = new ArrayList<>();
        int count = query.pagination() == null ? 100 : Math.max(1, Math.min(1000, query.pagination().count()));
        int skip = query.pagination() == null ? 0 : Math.max(0, query.pagination().from());
        long total = 0, i = 0;
        Map<?, ?> first = null, last = null;
        Map<String, Long> counts = new TreeMap<>();
        try (Stream<Map> rows = rows(search.sortBy("messageIndex", true), query.term(), query.facetFilters())) {
            for (Iterator<Map> it = rows.iterator(); it.hasNext(); ) {
                Map<?, ?> row = it.next();
                total++;
                // The first row seen is stored as last, and every later row overwrites first, so
                // first ends up as the final row of the stream.
                if (last == null) {
                    last = row;
                }
                first = row;
                counts.merge(row.get("messageType") + ":" + row.get("fzc.logCategory"), 1L, Long::sum);
                String messageIndex = row.get("messageIndex").toString();
                // Rows at or past the cursor still count toward total and counts; only the page
                // skips them.
                if (query.cursorMessageIndex() != null && Long.parseLong(messageIndex) >= Long.parseLong(query.cursorMessageIndex().replace("L", ""))) {
                    continue;
                }
                // i advances only for rows before the cursor, so skip applies after the cursor.
                // Example: skip 100 and count 50 take rows 100 through 149 of those rows.
                if (i++ >= skip && data.size() < count) {
                    data.add(JacksonSerializer.defaultObjectMapper.convertValue(row, IndexedDocument.class));
                }
            }
        }
        return new SearchLogResponse(data, total, first == null ? null : time(first).toString(),
                last == null ? null : time(last).toString(), first == null ? null : first.get("messageType").toString(),
                first == null ? null : Objects.toString(first.get("fzc.logCategory"), null),
                first == null ? null : Objects.toString(first.get("_msg"), null),
                counts.entrySet().stream().map(e -> new SearchLogResponse.MessageTypeCategoryCount(
                        e.getKey().split(":", 2)[0], e.getKey().split(":", 2)[1], e.getValue())).toList(), List.of(), List.of());
    }

    /**
     * Both branches key counts by Group on the mapped path, so the bucket-building code below
     * reads them the same way.
     */
    @Override
    public SearchLogTermsResponse handle(SearchLogTerms request, Sender sender) {
        SearchLogTerms query = ApplicationLogAccess.scope(request);
        Search<?> selected = search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters());
        Map<Group, Long> counts;
        if (query.term() == null || query.term().isBlank()) {
            counts = selected.groupBy(path(query.groupBy())).count();
        } else {
            counts = new LinkedHashMap<>();
            try (Stream<Map> rows = rows(selected, query.term(), query.facetFilters())) {
                rows.forEach(row -> {
                    Object key = value(row, query.groupBy());
                    if (key != null) {
                        counts.merge(Group.of(path(query.groupBy()), key.toString()), 1L, Long::sum);
                    }
                });
            }
        }
        // Null keys are dropped, buckets are sorted by count descending and then by key, and the
        // result is capped at 1..1000 (default 100).
        return new SearchLogTermsResponse(counts.entrySet().stream()
                .map(e -> new SearchLogTermsResponse.SearchLogTermsBucket(e.getKey().get(path(query.groupBy())), e.getValue()))
                .filter(b -> b.getKey() != null)
                .sorted(Comparator.comparingLong(SearchLogTermsResponse.SearchLogTermsBucket::getCount).reversed()
                        .thenComparing(SearchLogTermsResponse.SearchLogTermsBucket::getKey))
                .limit(query.size() == null ? 100 : Math.max(1, Math.min(1000, query.size()))).toList());
    }

    /**
     * Filters on exactly one message type and counts rows in time buckets; the TreeMap returns the
     * buckets in ascending time order.
     */
    @Override
    public SearchLogHistogramResponse handle(SearchLogHistogram request, Sender sender) {
        SearchLogHistogram query = ApplicationLogAccess.scope(request);
        long interval = interval(query.interval());
        Map<Long, Long> counts = new TreeMap<>();
        try (Stream<Map> rows = rows(search(List.of(query.messageType()), query.term(), query.facetFilters(), query.sortableFilters()),
                                      query.term(), query.facetFilters())) {
            // floorDiv keeps times before 1970 in the lower bucket. Example: with an interval of
            // 60000, a time of 125000 ms falls into bucket 120000.
            rows.forEach(row -> counts.merge(Math.floorDiv(time(row).toEpochMilli(), interval) * interval, 1L, Long::sum));
        }
        return new SearchLogHistogramResponse(counts.entrySet().stream().map(
                e -> new SearchLogHistogramResponse.SearchLogHistogramBucket(Instant.ofEpochMilli(e.getKey()).toString(), e.getValue())).toList());
    }

    /**
     * Uses a store-side groupBy only for plain count-by-terms queries without a term; every other
     * mode streams rows and aggregates them in Bucket.
     */
    @Override
    public SearchLogStatsResponse handle(SearchLogStats request, Sender sender) {
        SearchLogStats query = ApplicationLogAccess.scope(request);
        Map<String, Bucket> buckets = new TreeMap<>();
        String mode = query.bucketMode() == null ? "terms" : query.bucketMode();
        // Split fields are joined with " / " into the series label; an absent split value becomes
        // an empty string.
        if ((query.term() == null || query.term().isBlank())
            && mode.equals("terms") && (query.aggregation() == null || query.aggregation().equals("count"))) {
            List<String> fields = new ArrayList<>();
            fields.add(path(query.groupBy()));
            if (query.splitByFields() != null) {
                query.splitByFields().stream().map(DocumentStoreClient::path).forEach(fields::add);
            }
            Map<Group, Long> grouped = search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters())
                    .groupBy(fields.toArray(String[]::new)).count();
            return new SearchLogStatsResponse(grouped.entrySet().stream().map(e ->
                    new SearchLogStatsResponse.SearchLogStatsBucket(null, e.getKey().get(fields.getFirst()),
                            fields.stream().skip(1).map(f -> Objects.toString(e.getKey().get(f), "")).collect(Collectors.joining(" / ")),
                            e.getValue(), e.getValue())).sorted(
                            Comparator.comparingLong(SearchLogStatsResponse.SearchLogStatsBucket::getCount).reversed())
                    .limit(query.size() == null ? 100 : Math.max(1, Math.min(1000, query.size()))).toList());
        }
        // Parsed up front even for modes that never use it, so an invalid interval fails there
        // too.
        long step = interval(query.interval());
        try (Stream<Map> rows = rows(search(query.messageTypes(), query.term(), query.facetFilters(), query.sortableFilters()),
                                      query.term(), query.facetFilters())) {
            rows.forEach(row -> {
                String key = switch (mode) {
                    case "date_histogram" -> Instant.ofEpochMilli(Math.floorDiv(time(row).toEpochMilli(), step) * step).toString();
                    case "histogram" -> {
                        double width = query.histogramInterval() == null ? 1 : query.histogramInterval();
                        if (width <= 0) throw new IllegalArgumentException("histogramInterval must be positive");
                        // A non-numeric value counts as 0. Example: width 10 and value 37 give
                        // bucket key "30.0".
                        yield Double.toString(Math.floor(number(value(row, query.groupBy())) / width) * width);
                    }
                    default -> Objects.toString(value(row, query.groupBy()), "");
                };
                String series = query.splitByFields() == null ? "" : query.splitByFields().stream()
                        .map(f -> Objects.toString(value(row, f), "")).collect(Collectors.joining(" / "));
                // The key and the series are joined with a NUL character so that two different
                // pairs cannot produce the same map key.
                Bucket bucket = buckets.computeIfAbsent(key + "\0" + series, ignored -> new Bucket(key, series));
                bucket.count++;
                Object metric = value(row, query.valuePath());
                if (metric != null) bucket.add(metric, query.aggregation());
            });
        }
        List<SearchLogStatsResponse.SearchLogStatsBucket> result = buckets.values().stream().map(bucket -> new SearchLogStatsResponse.SearchLogStatsBucket(
                mode.equals("date_histogram") ? bucket.key : null, bucket.key, bucket.series, bucket.count,
                bucket.aggregate(query.aggregation(), query.percentile()))).toList();
        // Terms are ranked by count; histogram keys are sorted numerically, because string order
        // would put "10.0" before "2.0". Other modes keep the TreeMap's key order.
        if (mode.equals("terms")) {
            result = result.stream().sorted(Comparator.comparingLong(SearchLogStatsResponse.SearchLogStatsBucket::getCount).reversed())
                    .limit(query.size() == null ? 100 : query.size()).toList();
        } else if (mode.equals("histogram")) {
            result = result.stream().sorted(Comparator.comparingDouble(bucket -> Double.parseDouble(bucket.getKey()))).toList();
        }
        return new SearchLogStatsResponse(result);
    }

    /**
     * Holds per-bucket state: the row count, numeric statistics, a list of raw values (filled only
     * for percentile) and the distinct strings for unique counts.
     */
    private static class Bucket {
        final String key, series; long count; final DoubleSummaryStatistics summary = new DoubleSummaryStatistics();
        final List<Double> values = new ArrayList<>(); final Set<String> unique = new HashSet<>();
        Bucket(String key, String series) { this.key = key; this.series = series; }
        /**
         * Values that are not numeric still count toward unique, but they never reach the numeric
         * statistics.
         */
        void add(Object value, String aggregation) {
            if ("unique".equals(aggregation) || "cardinality".equals(aggregation)) unique.add(value.toString());
            try { double number = Double.parseDouble(value.toString()); summary.accept(number);
                if ("percentile".equals(aggregation)) values.add(number); } catch (NumberFormatException ignored) { }
        }
        /**
         * count includes rows without a metric value; numeric aggregations over no numeric values
         * return 0.
         */
        double aggregate(String aggregation, Double percentile) {
            if (aggregation == null || aggregation.equals("count")) return count;
            if (aggregation.equals("unique") || aggregation.equals("cardinality")) return unique.size();
            if (summary.getCount() == 0) return 0;
            return switch (aggregation) {
                case "sum" -> summary.getSum(); case "avg", "average" -> summary.getAverage();
                case "min" -> summary.getMin(); case "max" -> summary.getMax();
                case "percentile" -> { values.sort(Double::compareTo); double p = percentile == null ? 95 : percentile;
                    // Nearest rank. Example: with 10 values and p 95, ceil(9.5) - 1 = 9 selects
                    // the largest value; p 50 gives ceil(5) - 1 = 4. The default p is 95.
                    yield values.get((int) Math.max(0, Math.min(values.size() - 1, Math.ceil(p / 100 * values.size()) - 1))); }
                default -> throw new IllegalArgumentException("Unsupported aggregation: " + aggregation); };
        }
    }

    /**
     * Selects rows by trace id through a facet on metadata.$traceId and groups them by branch id;
     * rows without a branch id are ignored.
     */
    @Override
    public SearchTraceBranchesResponse handle(SearchTraceBranches query, Sender sender) {
        Map<String, List<IndexedDocument>> branches = new TreeMap<>();
        try (Stream<Map> rows = search(null, null, List.of(new FacetFilter("metadata.$traceId", query.traceId())), List.of())
                .stream(Map.class, 1000)) {
            rows.forEach(row -> {
                String branch = Objects.toString(value(row, "metadata.$trace.$branchId"), "");
                if (!branch.isBlank()) {
                    branches.computeIfAbsent(branch, ignored -> new ArrayList<>())
                            .add(JacksonSerializer.defaultObjectMapper.convertValue(row, IndexedDocument.class));
                }
            });
        }
        return new SearchTraceBranchesResponse(branches.entrySet().stream().map(entry -> {
            List<Instant> times = entry.getValue().stream().map(IndexedDocument::getIndexTimestamp).sorted().toList();
            // Splits the branch id at its last underscore into two parts; without an underscore
            // both parts are null. Each branch has at least one document, so getFirst/getLast
            // succeed.
            int separator = entry.getKey().lastIndexOf('_');
            return new SearchTraceBranchesResponse.BranchSummary(entry.getKey(), times.size(),
                    entry.getValue().stream().filter(d -> d.getMessageType() != MessageType.METRICS).count(),
                    times.getFirst().toString(), times.getLast().toString(),
                    separator < 0 ? null : entry.getKey().substring(0, separator),
                    separator < 0 ? null : entry.getKey().substring(separator + 1));
        }).toList());
    }

    /**
     * Rows hold indexTimestamp as ISO-8601 text; a missing value throws.
     */
    private static Instant time(Map<?, ?> row) {
        return Instant.parse(row.get("indexTimestamp").toString());
    }

    /**
     * Reads a field from a row using the same mapping as path(), with the escaping undone.
     */
    private static Object value(Map<?, ?> row, String field) {
        if (field == null) {
            return null;
        }
        String path = path(field).replace("\\.", ".");
        // Everything after "metadata/" is read as one literal key of the metadata map. Example:
        // "metadata.$trace.$branchId" reads the key "$trace.$branchId".
        if (path.startsWith("metadata/")) {
            return row.get("metadata") instanceof Map<?, ?> metadata ? metadata.get(path.substring("metadata/".length())) : null;
        }
        // An exact top-level key wins first, as with "fzc.logCategory"; otherwise the lookup walks
        // nested maps, splitting on "." and "/".
        if (row.containsKey(path)) {
            return row.get(path);
        }
        Object current = row;
        for (String part : path.split("[./]")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    /**
     * Null or non-numeric values become 0, so one odd value cannot fail a whole histogram.
     */
    private static double number(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Defaults to one minute; also accepts ISO-8601 durations and number-plus-unit forms. Example:
     * "1.5h" gives 5400000. A bare "90" has no unit and throws; "m" is minutes.
     */
    static long interval(String value) {
        if (value == null || value.isBlank() || value.equals("auto")) {
            return 60_000L;
        }
        if (value.startsWith("P")) {
            return Math.max(1, Duration.parse(value).toMillis());
        }
        String unit = value.replaceAll("[0-9.]", "");
        double count = Double.parseDouble(value.substring(0, value.length() - unit.length()));
        long multiplier = switch (unit) {
            case "ms" -> 1L; case "s" -> 1000L; case "m" -> 60_000L;
            case "h" -> 3_600_000L; case "d" -> 86_400_000L; case "w" -> 604_800_000L;
            default -> throw new IllegalArgumentException("Unsupported interval " + value);
        };
        // At least 1 ms, so the floorDiv bucketing never divides by zero.
        return Math.max(1, (long) (count * multiplier));
    }

    /**
     * Stops the retention thread and interrupts a run in progress.
     */
    @Override
    @PreDestroy
    public void close() {
        cleanup.shutdownNow();
    }
}
