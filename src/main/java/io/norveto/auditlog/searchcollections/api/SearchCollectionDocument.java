/*
 * One search collection document as returned to clients: id, time span, metadata entries, the
 * document as a JSON tree, and the names of its faceted and sortable fields.
 */
package io.norveto.auditlog.searchcollections.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record SearchCollectionDocument(String id, Instant timestamp, Instant end,
                                       Map<String, String> metadata, JsonNode document,
                                       List<String> facetedFields, List<String> sortableFields) {
    /**
     * Form without field names, which leaves both field lists empty.
     */
    public SearchCollectionDocument(String id, Instant timestamp, Instant end,
                                    Map<String, String> metadata, JsonNode document) {
        this(id, timestamp, end, metadata, document, List.of(), List.of());
    }
}
