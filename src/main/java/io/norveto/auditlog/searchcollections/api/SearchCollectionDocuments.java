/*
 * Paged query over a search collection. With one included document id, the document is fetched,
 * checked against the query in memory, sorted and paged in memory; two or more included ids always
 * give an empty page. Otherwise the search is sorted by timestamp, and the page offset is applied
 * by the search itself when nothing is excluded, or applied to the stream after excluded hits are
 * dropped. pageResponse reads one item past the page size to decide hasMore. Each result is
 * converted into a SearchCollectionDocument with its JSON tree and field names.
 */
package io.norveto.auditlog.searchcollections.api;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.api.search.FacetEntry;
import io.norveto.common.api.search.SearchQuery;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.api.search.SortableEntry;
import io.norveto.common.search.JacksonInverter;
import io.norveto.sdk.persisting.search.Search;
import io.norveto.sdk.persisting.search.SearchHit;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * page is zero-based and limited to 1,000,000, and pageSize runs from 1 to 200, as enforced by
 * bean validation.
 */
public record SearchCollectionDocuments(@NotBlank String collection, String query,
                                        @Valid @Size(max = 50) List<SearchCollectionFilter> filters,
                                        Instant from, Instant to, Boolean timestampDescending,
                                        @Min(0) @Max(1_000_000) int page,
                                        @Min(1) @Max(200) int pageSize)
        implements Request<SearchCollectionDocumentsResponse> {
    private static final JacksonInverter INVERTER = new JacksonInverter();

    /**
     * Shorter forms default to newest-first ordering, and the first of them also drops filters and
     * time bounds.
     */
    public SearchCollectionDocuments(String collection, String query, int page, int pageSize) {
        this(collection, query, List.of(), null, null, true, page, pageSize);
    }

    public SearchCollectionDocuments(String collection, String query, List<SearchCollectionFilter> filters,
                                     Instant from, Instant to, int page, int pageSize) {
        this(collection, query, filters, from, to, true, page, pageSize);
    }

    @HandleQuery
    SearchCollectionDocumentsResponse handle() {
        SearchCollectionQuerySupport.requireCollection(collection);

        SearchQuery searchQuery = SearchCollectionQuerySupport.searchQuery(collection, query, filters, from, to);
        Set<String> includedIds = SearchCollectionQuerySupport.includedDocumentIds(filters);
        Set<String> excludedIds = SearchCollectionQuerySupport.excludedDocumentIds(filters);
        // A null ordering flag means descending, so only an explicit false sorts oldest first.
        boolean descending = timestampDescending == null || timestampDescending;

        if (!includedIds.isEmpty()) {
            // A document cannot match more than one required id
            List<SerializedDocument> matching = (includedIds.size() > 1
                    ? List.<SerializedDocument>of()
                    : SearchCollectionQuerySupport.fetchDocuments(collection, includedIds)
                            .stream()
                            .filter(document -> document.getId() != null && !excludedIds.contains(document.getId()))
                            .filter(searchQuery::matches)
                            .sorted(timestampComparator(descending))
                            .toList());
            // The list already holds every match, so paging is a plain skip here, and pageResponse
            // then takes up to pageSize + 1 items.
            return pageResponse(matching.stream().skip((long) page * pageSize)
                    .map(SearchCollectionDocuments::toResponseDocument), page, pageSize);
        }

        Search<?> resultSearch = SearchCollectionQuerySupport.search(collection, query, filters, from, to)
                .sortByTimestamp(descending);
        if (excludedIds.isEmpty()) {
            // Example: page 2 with pageSize 20 skips 40 hits and reads at most 21, so getting all
            // 21 means that another page exists.
            try (var hits = resultSearch.skip(page * pageSize).streamHits(SerializedDocument.class, pageSize + 1)) {
                return pageResponse(hits.map(SearchCollectionDocuments::toResponseDocument), page, pageSize);
            }
        }
        // The skip follows the exclusion filter, so excluded hits do not shift page boundaries.
        // Pages therefore count only the hits that remain.
        try (var hits = resultSearch.streamHits(SerializedDocument.class, pageSize + 1)) {
            return pageResponse(hits
                    .filter(hit -> hit.getId() == null || !excludedIds.contains(hit.getId()))
                    .skip((long) page * pageSize)
                    .map(SearchCollectionDocuments::toResponseDocument), page, pageSize);
        }
    }

    /**
     * Takes up to pageSize + 1 candidates: if the extra item arrives, hasMore is true and only the
     * first pageSize are kept. The response carries no total count.
     */
    private static SearchCollectionDocumentsResponse pageResponse(
            Stream<SearchCollectionDocument> candidates, int page, int pageSize) {
        List<SearchCollectionDocument> pageCandidates = candidates.limit((long) pageSize + 1).toList();
        boolean hasMore = pageCandidates.size() > pageSize;
        List<SearchCollectionDocument> documents = hasMore
                ? List.copyOf(pageCandidates.subList(0, pageSize))
                : pageCandidates;
        return new SearchCollectionDocumentsResponse(documents, hasMore, page, pageSize);
    }

    /**
     * Documents without a timestamp sort last in either direction, and equal timestamps are
     * ordered by id ascending, which keeps in-memory pages stable.
     */
    private static Comparator<SerializedDocument> timestampComparator(boolean descending) {
        Comparator<Long> timestamps = descending
                ? Comparator.nullsLast(Comparator.<Long>reverseOrder())
                : Comparator.nullsLast(Comparator.naturalOrder());
        return Comparator.comparing(SerializedDocument::getTimestamp, timestamps)
                .thenComparing(SerializedDocument::getId);
    }

    /**
     * Id, time span and metadata come from the hit, while the JSON tree and field names come from
     * the serialized document it wraps.
     */
    private static SearchCollectionDocument toResponseDocument(SearchHit<SerializedDocument> hit) {
        SerializedDocument source = hit.getValue();
        JsonNode document = INVERTER.convert(source.getDocument()).getValue();
        return new SearchCollectionDocument(hit.getId(), hit.getTimestamp(), hit.getEnd(),
                hit.getMetadata().getEntries(), document, fieldNames(source.getFacets()),
                fieldNames(source.getIndexes()));
    }

    /**
     * Wraps a fetched document as a hit so that both paths build responses the same way.
     */
    private static SearchCollectionDocument toResponseDocument(SerializedDocument document) {
        return toResponseDocument(SearchHit.fromDocument(document));
    }

    /**
     * A null collection gives an empty list. Entries that are neither facets nor sortable entries
     * are dropped, and names are deduplicated and sorted alphabetically.
     */
    private static List<String> fieldNames(Collection<?> entries) {
        if (entries == null) {
            return List.of();
        }
        return entries.stream()
                .map(entry -> switch (entry) {
                    case FacetEntry facet -> facet.getName();
                    case SortableEntry sortable -> sortable.getName();
                    default -> null;
                })
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toList();
    }
}
