// Stand-in for the platform SDK: a search over one collection (AND-ed constraints and a time range).
package io.norveto.common.api.search;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.time.Instant;
import java.util.List;

/**
 * since compares against a document's end (its timestamp when it has none), inclusive unless sinceExclusive;
 * before compares against its timestamp, exclusive unless beforeInclusive. A document without a timestamp does
 * not match a time range.
 */
@Value
@Builder(builderClassName = "Builder", toBuilder = true)
public class SearchQuery {
    String collection;
    @Singular
    List<Constraint> constraints;
    Instant since;
    boolean sinceExclusive;
    Instant before;
    boolean beforeInclusive;

    public boolean matches(SerializedDocument document) {
        if (collection != null && !collection.equals(document.getCollection())) {
            return false;
        }
        if (!inRange(document.getTimestamp(), document.getEnd())) {
            return false;
        }
        return constraints.stream().allMatch(c -> c.matches(document.getTree()));
    }

    public boolean inRange(Long timestamp, Long end) {
        if (since == null && before == null) {
            return true;
        }
        if (timestamp == null) {
            return false;
        }
        long last = end == null ? timestamp : Math.max(timestamp, end);
        if (since != null) {
            long bound = since.toEpochMilli();
            if (sinceExclusive ? last <= bound : last < bound) {
                return false;
            }
        }
        if (before != null) {
            long bound = before.toEpochMilli();
            return beforeInclusive ? timestamp <= bound : timestamp < bound;
        }
        return true;
    }
}
