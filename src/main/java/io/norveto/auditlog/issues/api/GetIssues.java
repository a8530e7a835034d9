/*
 * Query that searches issue documents and returns them sorted. It combines status and level
 * facets, named include or exclude filters, a free-text or exact query, and an optional time
 * range. matchingSearch assembles the search shared by the paged handler and by matchingIssues,
 * which GetIssueHistogram uses to get every match without a page limit. Case-sensitive partial
 * queries take two steps: the store query is sent without the case flag, then the results are
 * filtered in memory by substring over the issue's searchable values.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.IssueStore;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueFilter;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.constraints.AnyConstraint;
import io.norveto.common.api.search.constraints.FacetConstraint;
import io.norveto.common.api.search.constraints.NotConstraint;
import io.norveto.sdk.persisting.search.Search;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public record GetIssues(String query,
                        List<IssueStatus> statuses,
                        List<IssueLevel> levels,
                        List<IssueFilter> filters,
                        Instant from,
                        Instant to,
                        boolean exactMatch,
                        boolean caseSensitive,
                        @Min(1) @Max(500) int size,
                        String sortBy,
                        Boolean descending) implements Request<List<Issue>> {

    /**
     * Fields searched by the text query. searchableValues reads the same fields for the in-memory
     * case-sensitive check, so the two lists must change together.
     */
    private static final String[] SEARCH_FIELDS = {
            "issueId",
            "details.errorMessage",
            "details.message",
            "details.error",
            "details.application",
            "details.loggerName",
            "applicationVersion"
    };

    /**
     * Maps public filter names to document fields, and applyFilters rejects any other name; for
     * example, a "logger" filter matches the details.loggerName facet.
     */
    private static final Map<String, String> FILTER_FIELDS = Map.of(
            "issueId", "issueId",
            "type", "details.error",
            "application", "details.application",
            "applicationId", "details.applicationId",
            "logger", "details.loggerName",
            "version", "applicationVersion"
    );

    /**
     * Only these three names are accepted for sortBy.
     */
    private static final Map<String, String> SORT_FIELDS = Map.of(
            "count", "count",
            "firstSeen", "firstSeen",
            "lastSeen", "lastSeen"
    );

    /**
     * Every status and level, no filters, an open range and 250 results, sorted by lastSeen
     * descending.
     */
    public GetIssues() {
        this(null, List.of(), List.of(), List.of(), null, null, false, false, 250, null, null);
    }

    /**
     * Leaves sortBy and descending null, which resolve to lastSeen and descending.
     */
    public GetIssues(String query,
                     List<IssueStatus> statuses,
                     List<IssueLevel> levels,
                     List<IssueFilter> filters,
                     Instant from,
                     Instant to,
                     boolean exactMatch,
                     boolean caseSensitive,
                     int size) {
        this(query, statuses, levels, filters, from, to, exactMatch, caseSensitive, size, null, null);
    }

    @HandleQuery
    List<Issue> handle() {
        validateRange();
        var search = matchingSearch();
        String sortField = resolveSortField();
        // A null flag means descending; only an explicit false sorts ascending.
        boolean sortDescending = descending == null || descending;
        List<Issue> issues = search
                .sortBy(sortField, sortDescending)
                .fetch(caseSensitivePartialSearch() ? 500 : size, Issue.class);
        if (!caseSensitivePartialSearch()) {
            return issues;
        }
        return issues.stream()
                .filter(this::matchesCaseSensitiveQuery)
                .limit(size)
                .toList();
    }

    /**
     * Same search as the handler but without sorting or a page size, streaming every match.
     */
    List<Issue> matchingIssues() {
        validateRange();
        Stream<Issue> issues = matchingSearch().stream(Issue.class);
        return (caseSensitivePartialSearch() ? issues.filter(this::matchesCaseSensitiveQuery) : issues).toList();
    }

    private void validateRange() {
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException("Issue range start must not be after its end");
        }
    }

    private Search matchingSearch() {
        // Status and level facets, filters, text query and range are each added to this one search
        // in turn.
        var search = IssueStore.documents().search(Issue.class);
        constrainToAnyFacet(search, "status", statuses);
        constrainToAnyFacet(search, "details.level", levels);
        applyFilters(search);

        if (query != null && !query.isBlank()) {
            // Exact matching passes the case flag to the store; partial queries do not, and their
            // case sensitivity is applied later in memory.
            if (exactMatch) {
                search.match(query.trim(), caseSensitive, SEARCH_FIELDS);
            } else {
                search.query(query.trim(), SEARCH_FIELDS);
            }
        }
        if (from != null) {
            search.since(from);
        }
        if (to != null) {
            search.before(to);
        }
        return search;
    }

    private boolean caseSensitivePartialSearch() {
        // True only for a non-blank query that is case sensitive and not exact, for example
        // "NullPointer" with caseSensitive true and exactMatch false.
        return caseSensitive && !exactMatch && query != null && !query.isBlank();
    }

    private boolean matchesCaseSensitiveQuery(Issue issue) {
        // Plain substring check on the trimmed query: "Timeout" matches "ReadTimeout" but not
        // "timeout".
        return searchableValues(issue)
                .anyMatch(value -> value.contains(query.trim()));
    }

    private String resolveSortField() {
        // A blank or missing sortBy falls back to lastSeen. The name is trimmed, so " count "
        // selects count, while an unknown name such as "status" throws.
        String requested = sortBy == null || sortBy.isBlank() ? "lastSeen" : sortBy.trim();
        String field = SORT_FIELDS.get(requested);
        if (field == null) {
            throw new IllegalArgumentException("Unsupported issue sort field: " + requested);
        }
        return field;
    }

    private void applyFilters(Search search) {
        // A null filter list means no filters.
        for (var filter : filters == null ? List.<IssueFilter>of() : filters) {
            // Any incomplete filter rejects the whole query rather than being skipped.
            if (filter == null || filter.field() == null || filter.field().isBlank() || filter.value() == null || filter.value().isBlank()) {
                throw new IllegalArgumentException("Issue filters require a field and value");
            }
            String field = FILTER_FIELDS.get(filter.field());
            if (field == null) {
                throw new IllegalArgumentException("Unsupported issue filter field: " + filter.field());
            }
            Constraint constraint = FacetConstraint.matchFacet(field, filter.value());
            // include false turns the facet match into an exclusion.
            search.constraint(filter.include() ? constraint : NotConstraint.not(constraint));
        }
    }

    private static void constrainToAnyFacet(Search search, String field, List<?> values) {
        // Null or empty value lists add no constraint, so every status or level matches.
        if (values == null || values.isEmpty()) {
            return;
        }
        var constraints = values.stream()
                .map(value -> FacetConstraint.matchFacet(field, value))
                .toList();
        // Several values are combined with AnyConstraint.any; a single value is used directly.
        search.constraint(constraints.size() == 1 ? constraints.getFirst() : AnyConstraint.any(constraints));
    }

    private static Stream<String> searchableValues(Issue issue) {
        // Issues without details yield no values, so they never pass the in-memory filter.
        if (issue == null || issue.details() == null) {
            return Stream.empty();
        }
        return Stream.of(
                        issue.issueId().toString(),
                        issue.details().errorMessage(),
                        issue.details().message(),
                        issue.details().error(),
                        issue.details().application(),
                        issue.details().loggerName(),
                        issue.applicationVersion())
                .filter(value -> value != null && !value.isBlank());
    }
}
