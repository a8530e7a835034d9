/*
 * Query that builds a time histogram of error and warning entries for the issues matching the same
 * criteria GetIssues uses. The handler collects every matching issue and takes the time range from
 * the request, or else from the issues' earliest firstSeen and latest lastSeen. It then counts
 * entries per level in a fixed number of buckets of nearly equal width. Counting runs per batch of
 * issue ids, either by streaming entries locally or by asking the search store for a histogram,
 * and the batch counts are summed. If nothing matches, the result has zero-count buckets when a
 * valid range was requested and no buckets otherwise.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueEntry;
import io.norveto.auditlog.issues.api.model.IssueFilter;
import io.norveto.auditlog.issues.api.model.IssueHistogram;
import io.norveto.auditlog.issues.api.model.IssueHistogramBucket;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.common.api.search.SearchHistogram;
import io.norveto.common.api.search.constraints.AnyConstraint;
import io.norveto.common.api.search.constraints.FacetConstraint;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.client.LocalClient;
import io.norveto.sdk.persisting.search.Search;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public record GetIssueHistogram(String query,
                                List<IssueStatus> statuses,
                                List<IssueLevel> levels,
                                List<IssueFilter> filters,
                                Instant from,
                                Instant to,
                                boolean exactMatch,
                                boolean caseSensitive,
                                @Min(10) @Max(200) int buckets) implements Request<IssueHistogram> {

    /**
     * Number of issue-id constraints combined into one search; 250 issues of one level take three
     * searches of 100, 100 and 50.
     */
    private static final int ISSUE_ID_BATCH_SIZE = 100;
    /**
     * Passed as the entry limit of fetchHistogram, so the store is not capped.
     */
    private static final int MAX_HISTOGRAM_ENTRIES = Integer.MAX_VALUE;

    /**
     * No query or filters, an open range and 60 buckets.
     */
    public GetIssueHistogram() {
        this(null, List.of(), List.of(), List.of(), null, null, false, false, 60);
    }

    @HandleQuery
    IssueHistogram handle() {
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException("Issue range start must not be after its end");
        }

        // The size of 500 only satisfies the constructor; matchingIssues streams every match
        // instead of fetching a page.
        var matchingIssues = new GetIssues(query, statuses, levels, filters, from, to, exactMatch, caseSensitive, 500).matchingIssues();
        if (matchingIssues.isEmpty()) {
            return emptyHistogram();
        }

        var histogramFrom = from != null ? from : matchingIssues.stream().map(Issue::firstSeen).min(Instant::compareTo).orElse(null);
        // One millisecond is added so entries at the latest lastSeen still fall before
        // histogramTo.
        var histogramTo = to != null ? to : matchingIssues.stream()
                .map(Issue::lastSeen)
                .max(Instant::compareTo)
                .map(value -> value.plusMillis(1))
                .orElse(null);
        if (histogramFrom == null || histogramTo == null) {
            return emptyHistogram();
        }
        // Forces a span of at least one millisecond, for example when from and to are equal.
        if (!histogramTo.isAfter(histogramFrom)) {
            histogramTo = histogramFrom.plusMillis(1);
        }

        long[] errorCounts = histogram(matchingIssues, IssueLevel.ERROR, histogramFrom, histogramTo);
        long[] warningCounts = histogram(matchingIssues, IssueLevel.WARNING, histogramFrom, histogramTo);

        // Bucket edges use integer division: with a 1000 ms span and 60 buckets, bucket 1 starts
        // at 1000*1/60 = 16 ms and bucket 2 at 33 ms. Widths therefore differ by at most a
        // millisecond, and the last bucket ends exactly at histogramTo.
        long spanMillis = Math.max(1L, histogramTo.toEpochMilli() - histogramFrom.toEpochMilli());
        var result = new ArrayList<IssueHistogramBucket>(buckets);
        for (int i = 0; i < buckets; i++) {
            Instant bucketFrom = histogramFrom.plusMillis(spanMillis * i / buckets);
            Instant bucketTo = i == buckets - 1 ? histogramTo : histogramFrom.plusMillis(spanMillis * (i + 1) / buckets);
            result.add(new IssueHistogramBucket(bucketFrom, bucketTo, errorCounts[i], warningCounts[i]));
        }
        return new IssueHistogram(histogramFrom, histogramTo, result);
    }

    /**
     * Counts only entries of issues whose details carry the given level; issues without details
     * never count.
     */
    private long[] histogram(List<Issue> matchingIssues, IssueLevel level, Instant histogramFrom, Instant histogramTo) {
        var issueIds = matchingIssues.stream()
                .filter(issue -> issue.details() != null && level == issue.details().level())
                .map(Issue::issueId)
                .toList();
        var counts = new long[buckets];
        for (int offset = 0; offset < issueIds.size(); offset += ISSUE_ID_BATCH_SIZE) {
            var issueConstraints = issueIds.subList(offset, Math.min(offset + ISSUE_ID_BATCH_SIZE, issueIds.size())).stream()
                    .map(issueId -> FacetConstraint.matchFacet("issueId", issueId))
                    .toList();
            Search<IssueEntry> search = IssueStore.documents().search(IssueEntry.class)
                    .since(histogramFrom)
                    .before(histogramTo)
                    .constraint(issueConstraints.size() == 1 ? issueConstraints.getFirst() : AnyConstraint.any(issueConstraints));
            addHistogram(counts, search, histogramFrom, histogramTo);
        }
        return counts;
    }

    private void addHistogram(long[] counts, Search<IssueEntry> search, Instant histogramFrom, Instant histogramTo) {
        // locally the entries are counted one by one instead of fetching a histogram
        if (Norveto.get().client() instanceof LocalClient
            || "local".equalsIgnoreCase(ApplicationProperties.getProperty("ENVIRONMENT"))) {
            // Uses the same span as the handler, so local bucket indexes line up with the returned
            // bucket edges.
            long spanMillis = Math.max(1L, histogramTo.toEpochMilli() - histogramFrom.toEpochMilli());
            search.stream(IssueEntry.class).forEach(entry -> {
                // Entries without a timestamp are skipped.
                if (entry.timestamp() == null) {
                    return;
                }
                long offset = entry.timestamp().toEpochMilli() - histogramFrom.toEpochMilli();
                // Proportional bucket index, clamped to 0..buckets-1; with a 1000 ms span and 60
                // buckets, an entry 500 ms in lands in bucket 500*60/1000 = 30.
                int bucket = (int) Math.min(buckets - 1, Math.max(0L, offset * buckets / spanMillis));
                counts[bucket]++;
            });
            return;
        }

        SearchHistogram histogram = search.fetchHistogram(buckets, MAX_HISTOGRAM_ENTRIES);
        // Only as many buckets as both arrays hold are added, so a shorter or longer store result
        // cannot overflow counts.
        for (int bucket = 0; bucket < Math.min(counts.length, histogram.getCounts().size()); bucket++) {
            counts[bucket] += histogram.getCounts().get(bucket);
        }
    }

    /**
     * With a valid requested range, the buckets are laid out exactly like the handler's buckets
     * but hold zero counts. Otherwise from and to are echoed as given, possibly null, with an
     * empty bucket list.
     */
    private IssueHistogram emptyHistogram() {
        if (from != null && to != null && to.isAfter(from)) {
            long spanMillis = Math.max(1L, to.toEpochMilli() - from.toEpochMilli());
            var result = new ArrayList<IssueHistogramBucket>(buckets);
            for (int i = 0; i < buckets; i++) {
                Instant bucketFrom = from.plusMillis(spanMillis * i / buckets);
                Instant bucketTo = i == buckets - 1 ? to : from.plusMillis(spanMillis * (i + 1) / buckets);
                result.add(new IssueHistogramBucket(bucketFrom, bucketTo, 0L, 0L));
            }
            return new IssueHistogram(from, to, result);
        }
        return new IssueHistogram(from, to, List.of());
    }
}
