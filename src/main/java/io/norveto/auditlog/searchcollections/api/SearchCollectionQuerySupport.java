/*
 * Builds and runs searches against the document store for the namespace named by TARGET_NAMESPACE,
 * which defaults to "public", from a collection name, free text, filters and an optional time
 * range. Filters are split two ways: field filters become include or negated constraints inside
 * the SearchQuery, while document-id filters are kept out of it and gathered into included and
 * excluded id sets for the caller. fetchDocuments loads documents by id through the raw search
 * client. No state is held, because each call resolves the store again through documentStore().
 */
package io.norveto.auditlog.searchcollections.api;

import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.GetDocuments;
import io.norveto.common.api.search.SearchCollection;
import io.norveto.common.api.search.SearchQuery;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.api.search.constraints.FacetConstraint;
import io.norveto.common.api.search.constraints.MatchConstraint;
import io.norveto.common.api.search.constraints.NotConstraint;
import io.norveto.common.api.search.constraints.QueryConstraint;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.persisting.search.DefaultDocumentStore;
import io.norveto.sdk.persisting.search.DocumentStore;
import io.norveto.sdk.persisting.search.Search;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SearchCollectionQuerySupport {
    private SearchCollectionQuerySupport() {
    }

    static List<SearchCollection> listCollections() {
        return documentStore().getSearchCollections();
    }

    static String targetNamespace() {
        return ApplicationProperties.getProperty("TARGET_NAMESPACE", "public");
    }

    static void requireCollection(String collection) {
        // Names are compared exactly, and the full collection list is fetched on every call.
        boolean exists = listCollections().stream().anyMatch(candidate -> candidate.getName().equals(collection));
        if (!exists) throw new IllegalArgumentException("Unknown search collection: " + collection);
    }

    static Search search(String collection, String query) {
        // No filters and an open time range, so only the text, if any, narrows the search.
        return search(collection, query, List.of(), null, null);
    }

    static Search search(String collection, String query, List<SearchCollectionFilter> filters, Instant from, Instant to) {
        return documentStore().search(searchQuery(collection, query, filters, from, to).toBuilder());
    }

    static SearchQuery searchQuery(String collection, String query, List<SearchCollectionFilter> filters,
                                   Instant from, Instant to) {
        // Equal ends pass this check, but with an inclusive start and an exclusive end they select
        // an empty window.
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException("Search range start must not be after its end");
        }
        SearchQuery.Builder builder = SearchQuery.builder().collection(collection);
        if (query != null && !query.isBlank()) {
            builder.constraint(QueryConstraint.query(query.trim()));
        }
        // A null filter list is treated as empty.
        for (SearchCollectionFilter filter : filters == null ? List.<SearchCollectionFilter>of() : filters) {
            // This check runs before the id-filter skip, so one malformed filter of any kind
            // rejects the whole query.
            if (filter == null || filter.field() == null || filter.field().isBlank() || filter.value() == null) {
                throw new IllegalArgumentException("Search filters require a field and value");
            }
            // document id filters are applied separately, not as search constraints
            if (filter.isDocumentIdFilter()) continue;
            Constraint constraint = filter.facet()
                    ? FacetConstraint.matchFacet(filter.field(), filter.value())
                    : MatchConstraint.match(filter.value(), filter.field());
            // An exclude filter wraps its constraint in NotConstraint, which drops the documents
            // it matches.
            builder.constraint(filter.include() ? constraint : NotConstraint.not(constraint));
        }
        // From 09:00 to 10:00 covers 09:00 up to but not including 10:00, so back-to-back windows
        // never overlap.
        if (from != null) builder.since(from).sinceExclusive(false);
        if (to != null) builder.before(to).beforeInclusive(false);
        return builder.build();
    }

    static Set<String> includedDocumentIds(List<SearchCollectionFilter> filters) {
        return documentIds(filters, true);
    }

    static Set<String> excludedDocumentIds(List<SearchCollectionFilter> filters) {
        return documentIds(filters, false);
    }

    static List<SerializedDocument> fetchDocuments(String collection, Collection<String> ids) {
        // An empty id collection returns an empty list without touching the store.
        if (ids.isEmpty()) return List.of();
        var store = documentStore();
        // Raw lookup by id is only possible through a DefaultDocumentStore; any other store type
        // throws IllegalStateException.
        if (store instanceof DefaultDocumentStore defaultStore) {
            return defaultStore.getSearchClient().fetch(new GetDocuments(ids, collection)).stream()
                    .map(document -> document.getCollection() == null ? document.withCollection(collection) : document)
                    .toList();
        }
        throw new IllegalStateException("The configured document store does not support raw document lookup");
    }

    private static Set<String> documentIds(List<SearchCollectionFilter> filters, boolean include) {
        Set<String> result = new LinkedHashSet<>();
        for (SearchCollectionFilter filter : filters == null ? List.<SearchCollectionFilter>of() : filters) {
            // Unlike searchQuery, null or unsuitable filters are skipped here rather than
            // rejected.
            if (filter == null || !filter.isDocumentIdFilter() || filter.include() != include || filter.value() == null) continue;
            // Values are stringified and trimmed, so " 42 " and 42 both give "42"; blank ids are
            // dropped and duplicates collapse.
            String id = String.valueOf(filter.value()).trim();
            if (!id.isEmpty()) result.add(id);
        }
        // The returned set is unmodifiable, and its iteration order is unspecified.
        return Set.copyOf(result);
    }

    static DocumentStore documentStore() {
        return Norveto.get().documentStore().forNamespace(targetNamespace());
    }
}
