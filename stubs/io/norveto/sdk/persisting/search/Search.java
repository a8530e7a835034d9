// Stand-in for the platform SDK: a mutable search over one collection; every builder method changes and returns this.
package io.norveto.sdk.persisting.search;

import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.Group;
import io.norveto.common.api.search.SearchHistogram;

import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface Search<T> {
    /** Adds each constraint as an AND clause. */
    Search<T> constraint(Constraint... constraints);

    /** Adds one clause that holds when any of the constraints holds. */
    Search<T> any(Constraint... constraints);

    /** Adds one clause that holds when none of the constraints holds. */
    Search<T> not(Constraint... constraints);

    Search<T> match(Object value, String... paths);

    Search<T> match(Object value, boolean strict, String... paths);

    Search<T> query(String query, String... paths);

    Search<T> matchFacet(String facet, Object value);

    /** Documents whose end (or timestamp, without an end) is at or after the instant. */
    Search<T> since(Instant start);

    /** Documents whose timestamp is before the instant. */
    Search<T> before(Instant end);

    Search<T> inPeriod(Instant start, Instant end);

    /** Sorts on the value at a path, compared by type; documents without one come last. Later sorts break ties. */
    Search<T> sortBy(String path, boolean descending);

    Search<T> sortByTimestamp(boolean descending);

    Search<T> skip(int count);

    /** All matches, ignoring skip. */
    long count();

    <V> List<V> fetch(int maxSize, Class<V> type);

    List<T> fetchAll();

    <V> List<V> fetchAll(Class<V> type);

    <V> Stream<V> stream(Class<V> type);

    <V> Stream<V> stream(Class<V> type, int fetchSize);

    <V> Stream<SearchHit<V>> streamHits(Class<V> type);

    /** fetchSize is the size of a batch, not a limit. */
    <V> Stream<SearchHit<V>> streamHits(Class<V> type, int fetchSize);

    GroupSearch groupBy(String... paths);

    /** Counts in equal time buckets over [since, before), or over the matches' range when unbounded. */
    SearchHistogram fetchHistogram(int buckets, int maxSize);

    /** The documents' JSON, one per line, in search order. */
    InputStream toNdjsonInputStream();

    interface GroupSearch {
        Map<Group, Long> count();
    }
}
