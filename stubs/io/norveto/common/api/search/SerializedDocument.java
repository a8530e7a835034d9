// Stand-in for the platform SDK: a stored document (JSON bytes, id, collection, time range, facets and sortables).
package io.norveto.common.api.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.Data;
import io.norveto.common.serialization.JsonUtils;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

@Getter
@EqualsAndHashCode
@ToString(exclude = "tree")
public class SerializedDocument {
    private final String id;
    private final Long timestamp;
    private final Long end;
    private final String collection;
    private final Data<byte[]> document;
    private final Collection<FacetEntry> facets;
    private final Collection<SortableEntry> indexes;

    @Getter(lombok.AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    private transient volatile JsonNode tree;

    public SerializedDocument(String id, Long timestamp, Long end, String collection, Data<byte[]> document,
                              Collection<FacetEntry> facets, Collection<SortableEntry> indexes) {
        this.id = id;
        this.timestamp = timestamp;
        this.end = end;
        this.collection = collection;
        this.document = document;
        this.facets = facets == null ? List.of() : List.copyOf(facets);
        this.indexes = indexes == null ? List.of() : List.copyOf(indexes);
    }

    public static SerializedDocument fromValue(Data<byte[]> document, Object value, String id, String collection,
                                               Instant timestamp, Instant end) {
        return new SerializedDocument(id, timestamp == null ? null : timestamp.toEpochMilli(),
                                      end == null ? null : end.toEpochMilli(), collection, document,
                                      DocumentIndexing.facets(value), DocumentIndexing.sortables(value));
    }

    public SerializedDocument withCollection(String collection) {
        return new SerializedDocument(id, timestamp, end, collection, document, facets, indexes);
    }

    /** The document's JSON, parsed once. */
    @JsonIgnore
    public JsonNode getTree() {
        JsonNode result = tree;
        if (result == null) {
            tree = result = document == null || document.getValue() == null
                    ? JsonUtils.reader.nullNode() : JsonUtils.<JsonNode>readTree(document.getValue());
        }
        return result;
    }

    @JsonIgnore
    public Instant getTimestampInstant() {
        return timestamp == null ? null : Instant.ofEpochMilli(timestamp);
    }

    @JsonIgnore
    public Instant getEndInstant() {
        return end == null ? null : Instant.ofEpochMilli(end);
    }
}
