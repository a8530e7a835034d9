/*
 * Checks that scoping passes every query untouched unless it filters on the log category facet,
 * and that it then pins the applicationType facet to customer. The search, histogram, terms and
 * stats requests are each run through the single Object-taking scope method. The original request
 * is compared with the scoped one facet by facet. An empty set of allowed types becomes the
 * sentinel value "__none__".
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.SearchLog;
import io.norveto.auditlog.publishers.api.SearchLogHistogram;
import io.norveto.auditlog.publishers.api.SearchLogStats;
import io.norveto.auditlog.publishers.api.SearchLogTerms;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

import static io.norveto.common.MessageType.CUSTOM;
import static org.assertj.core.api.Assertions.assertThat;

class ApplicationLogAccessTest {
    /**
     * The category facet that turns scoping on; most cases below reuse it so that the scoping path
     * runs.
     */
    private static final FacetFilter APPLICATION_LOGS = new FacetFilter("fzc.logCategory", "application_logs");

    /**
     * Builds a CUSTOM search whose fields other than the facets are fixed, so two results can be
     * compared with facets ignored.
     */
    private static SearchLog search(FacetFilter... facets) {
        return new SearchLog(List.of(CUSTOM), "term", List.of(facets), null, List.of(), "7", true);
    }

    /**
     * Reads the values of the last facet, because scoping appends its applicationType restriction
     * after the facets it keeps.
     */
    private static List<Object> applicationTypes(FacetFilter... facets) {
        return ApplicationLogAccess.scope(search(facets)).facetFilters().getLast().values();
    }

    @Test
    void leavesOtherQueriesAlone() {
        SearchLog other = search(new FacetFilter("fzc.logCategory", "audit"), new FacetFilter("applicationType", "service"));
        // isSameAs checks identity, so a category other than application logs must return the very
        // same instance, not an equal copy.
        assertThat(ApplicationLogAccess.scope(other)).isSameAs(other);
        // A null facet list must also come back as the same instance, without throwing.
        SearchLog noFacets = new SearchLog(List.of(CUSTOM), null, null, null, null, null, false);
        assertThat(ApplicationLogAccess.scope(noFacets)).isSameAs(noFacets);
        // A value that is not a search request passes through unchanged.
        assertThat(ApplicationLogAccess.scope((Object) "not a query")).isEqualTo("not a query");
    }

    @Test
    void keepsOtherFacetsAndAllowsOnlyCustomerApplications() {
        FacetFilter level = new FacetFilter("level", "ERROR");
        SearchLog scoped = ApplicationLogAccess.scope(search(
                new FacetFilter("applicationType", "customer", "service"), APPLICATION_LOGS, level));
        // The caller's own applicationType facet is removed, the other facets keep their order,
        // and the single-value customer restriction is added last.
        assertThat(scoped.facetFilters()).containsExactly(
                APPLICATION_LOGS, level, new FacetFilter("applicationType", List.of("customer")));
        // Scoping changes only the facets; messageTypes, term, the flags and the other fields are
        // carried over as they were.
        assertThat(scoped).usingRecursiveComparison().ignoringFields("facetFilters")
                .isEqualTo(search(APPLICATION_LOGS));

        assertThat(applicationTypes(APPLICATION_LOGS)).containsExactly("customer");
        // The test expects even a negated, upper-case category value to trigger scoping.
        assertThat(applicationTypes(new FacetFilter("fzc.logCategory", "!APPLICATION_LOGS")))
                .containsExactly("customer");
        // Excluding service still leaves customer allowed.
        assertThat(applicationTypes(APPLICATION_LOGS, new FacetFilter("applicationType", "!service")))
                .containsExactly("customer");
        // Asking only for service leaves no customer type, so the restriction becomes "__none__"
        // and matches nothing.
        assertThat(applicationTypes(APPLICATION_LOGS, new FacetFilter("applicationType", "service")))
                .containsExactly("__none__");
        // "Customer" with a capital letter does not count as customer, and "!customer" excludes
        // it, so nothing is left.
        assertThat(applicationTypes(APPLICATION_LOGS, new FacetFilter("applicationType", "Customer", "!customer")))
                .containsExactly("__none__");
    }

    @Test
    void scopesHistogramsTermsAndStatsAlike() {
        List<FacetFilter> facets = List.of(APPLICATION_LOGS);
        FacetFilter customer = new FacetFilter("applicationType", List.of("customer"));
        // The casts to Object send each record through the general overload, which must keep the
        // concrete record type.
        Object histogram = ApplicationLogAccess.scope(
                (Object) new SearchLogHistogram(CUSTOM, null, facets, List.of(), "1h", false));
        Object terms = ApplicationLogAccess.scope(
                (Object) new SearchLogTerms(List.of(CUSTOM), null, facets, List.of(), "level", 5, false));
        Object stats = ApplicationLogAccess.scope((Object) new SearchLogStats(List.of(CUSTOM), null, facets, List.of(),
                "none", "level", null, null, null, 5, "count", null, null, false));

        assertThat(((SearchLogHistogram) histogram).facetFilters()).containsExactly(APPLICATION_LOGS, customer);
        assertThat(((SearchLogHistogram) histogram).interval()).isEqualTo("1h");
        assertThat(((SearchLogTerms) terms).facetFilters()).containsExactly(APPLICATION_LOGS, customer);
        assertThat(((SearchLogTerms) terms).groupBy()).isEqualTo("level");
        assertThat(((SearchLogStats) stats).facetFilters()).containsExactly(APPLICATION_LOGS, customer);
        assertThat(((SearchLogStats) stats).aggregation()).isEqualTo("count");
    }
}
