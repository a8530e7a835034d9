/*
 * Query that streams a search collection as a zipped NDJSON download. Filters, time range and
 * query text are resolved through SearchCollectionQuerySupport, and results are sorted with
 * sortByTimestamp(true). Without document-id filters the search streams NDJSON directly. With an
 * included id, the single fetched document is matched against the query in memory. With excluded
 * ids only, matching hits are dropped from the hit stream. The download name comes from a
 * sanitized form of the collection name.
 */
package io.norveto.auditlog.searchcollections.api;

import io.norveto.common.StreamInputStream;
import io.norveto.common.api.search.SearchQuery;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.search.JacksonInverter;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.persisting.search.Search;
import io.norveto.sdk.persisting.search.SearchHit;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;
import io.norveto.sdk.web.WebResponse;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public record ExportSearchCollection(@NotBlank String collection, String query,
                                     @Valid @Size(max = 50) List<SearchCollectionFilter> filters,
                                     Instant from, Instant to) implements Request<WebResponse> {
    /**
     * Converts a stored serialized document back into a Jackson tree before it is written out as
     * JSON.
     */
    private static final JacksonInverter INVERTER = new JacksonInverter();
    /**
     * Matches device names such as con or lpt1, with or without an extension and in any case, so
     * that exportBaseName can prefix them.
     */
    private static final Pattern WINDOWS_RESERVED_FILE_NAME =
            Pattern.compile("(?i)^(con|prn|aux|nul|com[1-9]|lpt[1-9])(?:\\..*)?$");

    /**
     * Export without filters or time bounds.
     */
    public ExportSearchCollection(String collection, String query) {
        this(collection, query, List.of(), null, null);
    }

    @HandleQuery
    WebResponse handle() {
        SearchCollectionQuerySupport.requireCollection(collection);

        Search<?> search = SearchCollectionQuerySupport.search(collection, query, filters, from, to)
                .sortByTimestamp(true);
        Set<String> includedIds = SearchCollectionQuerySupport.includedDocumentIds(filters);
        Set<String> excludedIds = SearchCollectionQuerySupport.excludedDocumentIds(filters);
        String baseName = exportBaseName(collection);

        // The zip stream is created inside a supplier. The entry is named base.ndjson, and the
        // download is base.ndjson.zip.
        return WebResponse.ok(() -> ZipCompressingInputStream.compress(
                        exportInputStream(search, includedIds, excludedIds), baseName + ".ndjson"),
                Map.of("Content-Type", "application/zip",
                        "Content-Disposition", "attachment; filename=\"" + baseName + ".ndjson.zip\""));
    }

    private InputStream exportInputStream(Search<?> search, Set<String> includedIds, Set<String> excludedIds) {
        // Without any id filters, the search produces NDJSON itself and no per-document conversion
        // is needed.
        if (includedIds.isEmpty() && excludedIds.isEmpty()) {
            return search.toNdjsonInputStream();
        }

        Stream<SerializedDocument> documents;
        if (!includedIds.isEmpty()) {
            SearchQuery searchQuery = SearchCollectionQuerySupport.searchQuery(
                    collection, query, filters, from, to);
            // A document cannot match more than one required id
            documents = (includedIds.size() > 1
                    ? Stream.<SerializedDocument>empty()
                    : SearchCollectionQuerySupport.fetchDocuments(collection, includedIds)
                            .stream()
                            .filter(document -> document.getId() != null && !excludedIds.contains(document.getId()))
                            .filter(searchQuery::matches));
        } else {
            // Hits without an id are kept, because they cannot be on the exclusion list.
            documents = search.streamHits(SerializedDocument.class)
                    .filter(hit -> hit.getId() == null || !excludedIds.contains(hit.getId()))
                    .map(SearchHit::getValue);
        }
        // Writes each document as one JSON line followed by a newline, which keeps the output
        // valid NDJSON.
        return new StreamInputStream<>(documents, (document, output) -> {
            output.write(JsonUtils.asBytes(INVERTER.convert(document.getDocument()).getValue()));
            output.write('\n');
        });
    }

    /**
     * Example: "app logs/v2" gives "app-logs-v2", and "..." is emptied by the dot trim and so
     * falls back to "search-collection". "aux.txt" becomes "_aux.txt". Names are cut to 180
     * characters before the reserved-name check.
     */
    static String exportBaseName(String collection) {
        // Sanitize the collection name so it can be used as a download file name.
        String safeName = collection.replaceAll("[^A-Za-z0-9._-]", "-")
                .replaceAll("^\\.+|\\.+$", "");
        if (safeName.isBlank()) {
            return "search-collection";
        }
        safeName = safeName.substring(0, Math.min(safeName.length(), 180));
        return WINDOWS_RESERVED_FILE_NAME.matcher(safeName).matches() ? "_" + safeName : safeName;
    }
}
