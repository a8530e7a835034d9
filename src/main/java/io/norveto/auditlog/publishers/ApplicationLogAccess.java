/*
 * Narrows log search queries that target the application-log category so they can only match
 * customer application logs. The scope entry points detect such a query from its log-category
 * facet, then rebuild it with a rewritten facet list. The rewrite drops every applicationType
 * facet and appends one that allows only "customer", or an unmatchable value when the caller's own
 * applicationType facets exclude customer. Queries that do not target application logs, and
 * unknown query types, are returned unchanged.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.SearchLog;
import io.norveto.auditlog.publishers.api.SearchLogHistogram;
import io.norveto.auditlog.publishers.api.SearchLogStats;
import io.norveto.auditlog.publishers.api.SearchLogTerms;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ApplicationLogAccess {

    private static final String APPLICATION_TYPE = "applicationType";
    private static final String CUSTOMER = "customer";
    private static final String LOG_CATEGORY = "fzc.logCategory";
    private static final String APPLICATION_LOGS = "application_logs";
    /**
     * Facet value used when customer logs are excluded, so the appended filter matches nothing
     * rather than being left out.
     */
    private static final String MATCH_NOTHING = "__none__";

    private ApplicationLogAccess() {
    }

    /**
     * Dispatches on the runtime type to the typed overloads. Each pattern variable has a static
     * type that selects the matching overload, so this does not call itself again. Any other
     * object comes back as the same instance.
     */
    public static Object scope(Object query) {
        if (query instanceof SearchLog searchLog) {
            return scope(searchLog);
        }
        if (query instanceof SearchLogHistogram histogram) {
            return scope(histogram);
        }
        if (query instanceof SearchLogTerms terms) {
            return scope(terms);
        }
        if (query instanceof SearchLogStats stats) {
            return scope(stats);
        }
        return query;
    }

    /**
     * Rebuilds the query with every constructor argument copied except the facet filters. The
     * argument order must stay in step with the constructor, as in the three overloads below.
     */
    public static SearchLog scope(SearchLog query) {
        if (!isApplicationLogsQuery(query.facetFilters())) {
            return query;
        }
        return new SearchLog(query.messageTypes(), query.term(), scopedFacets(query.facetFilters()), query.pagination(),
                query.sortableFilters(), query.cursorMessageIndex(), query.forceFlush());
    }

    public static SearchLogHistogram scope(SearchLogHistogram query) {
        if (!isApplicationLogsQuery(query.facetFilters())) {
            return query;
        }
        return new SearchLogHistogram(query.messageType(), query.term(), scopedFacets(query.facetFilters()),
                query.sortableFilters(), query.interval(), query.forceFlush());
    }

    public static SearchLogTerms scope(SearchLogTerms query) {
        if (!isApplicationLogsQuery(query.facetFilters())) {
            return query;
        }
        return new SearchLogTerms(query.messageTypes(), query.term(), scopedFacets(query.facetFilters()),
                query.sortableFilters(), query.groupBy(), query.size(), query.forceFlush());
    }

    public static SearchLogStats scope(SearchLogStats query) {
        if (!isApplicationLogsQuery(query.facetFilters())) {
            return query;
        }
        return new SearchLogStats(query.messageTypes(), query.term(), scopedFacets(query.facetFilters()),
                query.sortableFilters(), query.bucketMode(), query.groupBy(), query.splitByFields(), query.interval(),
                query.histogramInterval(), query.size(), query.aggregation(), query.valuePath(), query.percentile(),
                query.forceFlush());
    }

    /**
     * True when a log-category facet holds "application_logs" in any case. A leading "!" is
     * stripped first, so a negated value also triggers scoping. A null facet list counts as not
     * scoped.
     */
    private static boolean isApplicationLogsQuery(List<FacetFilter> facets) {
        return facets != null && facets.stream()
                .filter(facet -> LOG_CATEGORY.equals(facet.facetName()))
                .flatMap(facet -> values(facet).stream())
                .map(String::valueOf)
                .map(value -> value.startsWith("!") ? value.substring(1) : value)
                .anyMatch(APPLICATION_LOGS::equalsIgnoreCase);
    }

    /**
     * Keeps non-applicationType facets in their original order and always appends exactly one
     * applicationType facet. With no applicationType facet present, customerAllowed stays true and
     * ["customer"] is appended. For example, applicationType ["service"] has includes without
     * customer, so ["__none__"] is appended.
     */
    private static List<FacetFilter> scopedFacets(List<FacetFilter> facets) {
        boolean customerAllowed = true;
        List<FacetFilter> result = new ArrayList<>();
        for (FacetFilter facet : facets == null ? List.<FacetFilter>of() : facets) {
            if (!APPLICATION_TYPE.equals(facet.facetName())) {
                result.add(facet);
                continue;
            }

            List<String> includes = values(facet).stream()
                    .map(String::valueOf)
                    .filter(value -> !value.startsWith("!"))
                    .toList();
            // If a facet includes some types but not customer, customer logs fall outside the
            // request. An empty include list, such as one with only negations, leaves this check
            // neutral.
            if (!includes.isEmpty() && includes.stream().noneMatch(CUSTOMER::equalsIgnoreCase)) {
                customerAllowed = false;
            }
            // An explicit negation such as "!Customer" also excludes customer logs; the match
            // ignores case.
            if (values(facet).stream()
                    .map(String::valueOf)
                    .filter(value -> value.startsWith("!"))
                    .map(value -> value.substring(1))
                    .anyMatch(CUSTOMER::equalsIgnoreCase)) {
                customerAllowed = false;
            }
        }
        result.add(new FacetFilter(APPLICATION_TYPE, customerAllowed ? List.of(CUSTOMER) : List.of(MATCH_NOTHING)));
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Treats a null value collection as empty, so facets without values neither trigger scoping
     * nor change customerAllowed.
     */
    private static Collection<Object> values(FacetFilter facet) {
        return facet.values() == null ? List.of() : facet.values();
    }
}
