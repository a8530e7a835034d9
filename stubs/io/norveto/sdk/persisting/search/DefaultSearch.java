// Stand-in for the platform SDK: evaluates a search over the documents of one collection in memory.
package io.norveto.sdk.persisting.search;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.StreamInputStream;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import io.norveto.common.api.search.Group;
import io.norveto.common.api.search.SearchHistogram;
import io.norveto.common.api.search.SearchQuery;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.api.search.constraints.AnyConstraint;
import io.norveto.common.api.search.constraints.FacetConstraint;
import io.norveto.common.api.search.constraints.MatchConstraint;
import io.norveto.common.api.search.constraints.NotConstraint;
import io.norveto.common.api.search.constraints.QueryConstraint;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;

import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

class DefaultSearch<T> implements Search<T> {
    private static final JacksonSerializer SERIALIZER = new JacksonSerializer();

    private final SearchQuery.Builder query;
    private final Supplier<Collection<SerializedDocument>> documents;
    private final Class<T> type;
    private final List<Comparator<SerializedDocument>> sorts = new ArrayList<>();
    private int skip;

    /** A null type reads each document as the type it was stored from. */
    DefaultSearch(SearchQuery.Builder query, Supplier<Collection<SerializedDocument>> documents, Class<T> type) {
        this.query = query;
        this.documents = documents;
        this.type = type;
    }

    @Override
    public Search<T> constraint(Constraint... constraints) {
        for (Constraint constraint : constraints) {
            query.constraint(constraint);
        }
        return this;
    }

    @Override
    public Search<T> any(Constraint... constraints) {
        return constraint(AnyConstraint.any(constraints));
    }

    @Override
    public Search<T> not(Constraint... constraints) {
        return constraint(NotConstraint.not(AnyConstraint.any(constraints)));
    }

    @Override
    public Search<T> match(Object value, String... paths) {
        return constraint(MatchConstraint.match(value, paths));
    }

    @Override
    public Search<T> match(Object value, boolean strict, String... paths) {
        return constraint(MatchConstraint.match(value, strict, paths));
    }

    @Override
    public Search<T> query(String text, String... paths) {
        return constraint(QueryConstraint.query(text, paths));
    }

    @Override
    public Search<T> matchFacet(String facet, Object value) {
        return constraint(FacetConstraint.matchFacet(facet, value));
    }

    @Override
    public Search<T> since(Instant start) {
        query.since(start).sinceExclusive(false);
        return this;
    }

    @Override
    public Search<T> before(Instant end) {
        query.before(end).beforeInclusive(false);
        return this;
    }

    @Override
    public Search<T> inPeriod(Instant start, Instant end) {
        return since(start).before(end);
    }

    @Override
    public Search<T> sortBy(String path, boolean descending) {
        Function<SerializedDocument, String> key = document -> {
            List<String> values = DocumentPaths.texts(document.getTree(), path);
            return values.isEmpty() ? null : values.getFirst();
        };
        Comparator<String> order = descending ? DocumentPaths.VALUE_ORDER.reversed() : DocumentPaths.VALUE_ORDER;
        sorts.add(Comparator.comparing(key, Comparator.nullsLast(order)));
        return this;
    }

    @Override
    public Search<T> sortByTimestamp(boolean descending) {
        Comparator<Long> order = descending ? Comparator.reverseOrder() : Comparator.naturalOrder();
        sorts.add(Comparator.comparing(SerializedDocument::getTimestamp, Comparator.nullsLast(order)));
        return this;
    }

    @Override
    public Search<T> skip(int count) {
        this.skip = count;
        return this;
    }

    @Override
    public long count() {
        SearchQuery built = query.build();
        return documents.get().stream().filter(built::matches).count();
    }

    @Override
    public <V> List<V> fetch(int maxSize, Class<V> as) {
        return matches().limit(maxSize).map(document -> convert(document, as)).toList();
    }

    @Override
    public List<T> fetchAll() {
        return fetchAll(type);
    }

    @Override
    public <V> List<V> fetchAll(Class<V> as) {
        return matches().map(document -> convert(document, as)).toList();
    }

    @Override
    public <V> Stream<V> stream(Class<V> as) {
        return matches().map(document -> convert(document, as));
    }

    @Override
    public <V> Stream<V> stream(Class<V> as, int fetchSize) {
        return stream(as);
    }

    @Override
    public <V> Stream<SearchHit<V>> streamHits(Class<V> as) {
        return matches().map(document -> SearchHit.fromDocument(document).map(d -> convert(d, as)));
    }

    @Override
    public <V> Stream<SearchHit<V>> streamHits(Class<V> as, int fetchSize) {
        return streamHits(as);
    }

    @Override
    public GroupSearch groupBy(String... paths) {
        return () -> {
            Map<Group, Long> result = new LinkedHashMap<>();
            matches().forEach(document -> groups(document.getTree(), paths).forEach(group -> result.merge(group, 1L, Long::sum)));
            return result;
        };
    }

    @Override
    public SearchHistogram fetchHistogram(int buckets, int maxSize) {
        SearchQuery built = query.build();
        List<SerializedDocument> matches = matches().filter(d -> d.getTimestamp() != null).toList();
        Instant start = built.getSince() != null ? built.getSince()
                : matches.stream().map(SerializedDocument::getTimestampInstant).min(Comparator.naturalOrder()).orElse(null);
        Instant end = built.getBefore() != null ? built.getBefore()
                : matches.stream().map(SerializedDocument::getTimestampInstant).max(Comparator.naturalOrder())
                        .map(i -> i.plusMillis(1)).orElse(null);
        long[] counts = new long[Math.max(0, buckets)];
        if (start != null && end != null && buckets > 0) {
            long span = Math.max(1L, end.toEpochMilli() - start.toEpochMilli());
            for (SerializedDocument document : matches) {
                long offset = document.getTimestamp() - start.toEpochMilli();
                int bucket = (int) Math.min(buckets - 1, Math.max(0L, offset * buckets / span));
                counts[bucket]++;
            }
        }
        List<Long> result = new ArrayList<>();
        for (long count : counts) {
            result.add(count);
        }
        return new SearchHistogram(start, end, result);
    }

    @Override
    public InputStream toNdjsonInputStream() {
        return new StreamInputStream<>(matches(), (document, output) -> {
            output.write(JsonUtils.asBytes(document.getTree()));
            output.write('\n');
        });
    }

    /** The matching documents in search order (timestamp descending when no sort is given), after skip. */
    private Stream<SerializedDocument> matches() {
        SearchQuery built = query.build();
        List<SerializedDocument> result = new ArrayList<>(documents.get().stream().filter(built::matches).toList());
        Comparator<SerializedDocument> order = sorts.isEmpty()
                ? Comparator.comparing(SerializedDocument::getTimestamp, Comparator.nullsLast(Comparator.<Long>reverseOrder()))
                : sorts.stream().reduce(Comparator::thenComparing).orElseThrow();
        result.sort(order.thenComparing(SerializedDocument::getId, Comparator.nullsLast(Comparator.<String>naturalOrder())));
        return result.stream().skip(skip);
    }

    @SuppressWarnings("unchecked")
    private static <V> V convert(SerializedDocument document, Class<V> as) {
        if (as == SerializedDocument.class) {
            return (V) document;
        }
        if (as == JsonNode.class) {
            return (V) document.getTree();
        }
        if (as == null) {
            return SERIALIZER.deserialize(document.getDocument());
        }
        return JsonUtils.convertValue(document.getDocument().getValue(), as);
    }

    /* One group per combination of values at the paths; a document with no value at any path is left out. */
    private static List<Group> groups(JsonNode document, String... paths) {
        List<List<String>> combinations = new ArrayList<>();
        combinations.add(List.of());
        boolean any = false;
        for (String path : paths) {
            List<String> values = DocumentPaths.values(document, path).stream()
                    .map(v -> v.isValueNode() ? v.asText() : v.toString()).distinct().toList();
            any |= !values.isEmpty();
            List<List<String>> next = new ArrayList<>();
            for (List<String> combination : combinations) {
                for (String value : values.isEmpty() ? java.util.Collections.<String>singletonList(null) : values) {
                    List<String> extended = new ArrayList<>(combination);
                    extended.add(value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        if (!any) {
            return List.of();
        }
        List<Group> result = new ArrayList<>();
        for (List<String> combination : combinations) {
            String[] pairs = new String[paths.length * 2];
            for (int i = 0; i < paths.length; i++) {
                pairs[2 * i] = paths[i];
                pairs[2 * i + 1] = combination.get(i);
            }
            result.add(Group.of(pairs));
        }
        return result;
    }
}
