// Stand-in for the platform SDK: a namespace's document store, kept in memory.
package io.norveto.sdk.persisting.search;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.Guarantee;
import io.norveto.common.api.search.BulkUpdate;
import io.norveto.common.api.search.DocumentPaths;
import io.norveto.common.api.search.GetDocuments;
import io.norveto.common.api.search.SearchCollection;
import io.norveto.common.api.search.SearchQuery;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public class DefaultDocumentStore implements DocumentStore {
    private final String namespace;
    private final Function<String, DocumentStore> namespaces;
    private final Consumer<SerializedDocument> onIndexed;
    private final JacksonSerializer serializer = new JacksonSerializer();
    private final Map<String, Map<String, SerializedDocument>> collections = new ConcurrentHashMap<>();
    private final SearchClient searchClient = new SearchClient() {
        @Override
        public CompletableFuture<Void> index(List<SerializedDocument> documents, Guarantee guarantee,
                                             boolean ifNotExists) {
            documents.forEach(document -> store(document, ifNotExists));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public Collection<SerializedDocument> fetch(GetDocuments request) {
            List<SerializedDocument> result = new ArrayList<>();
            for (String id : request.getIds()) {
                if (request.getCollection() != null) {
                    Optional.ofNullable(collection(request.getCollection()).get(id)).ifPresent(result::add);
                } else {
                    collections.values().forEach(c -> Optional.ofNullable(c.get(id)).ifPresent(result::add));
                }
            }
            return result;
        }
    };

    public DefaultDocumentStore(String namespace, Function<String, DocumentStore> namespaces,
                                Consumer<SerializedDocument> onIndexed) {
        this.namespace = namespace;
        this.namespaces = namespaces;
        this.onIndexed = onIndexed;
    }

    public SearchClient getSearchClient() {
        return searchClient;
    }

    @Override
    public DocumentStore forNamespace(String namespace) {
        return namespace == null || namespace.equals(this.namespace) ? this : namespaces.apply(namespace);
    }

    @Override
    public JacksonSerializer getSerializer() {
        return serializer;
    }

    @Override
    public IndexOperation prepareIndex(Object value) {
        return new IndexOperation(this, value);
    }

    @Override
    public CompletableFuture<Void> bulkUpdate(List<BulkUpdate> updates) {
        updates.forEach(update -> store(toDocument(update), update.isIfNotExists()));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The collection and id default to the value's Searchable/Aggregate collection and EntityId; the time range,
     * without an explicit period, comes from the type's timestampPath and endPath.
     */
    private SerializedDocument toDocument(BulkUpdate update) {
        Object value = update.getValue();
        Class<?> type = value == null ? Object.class : value.getClass();
        String collection = update.getCollection() != null ? update.getCollection() : DocumentSettings.collection(type);
        String id = update.getId();
        if (id == null && value != null) {
            id = DocumentSettings.entityId(value);
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        Instant timestamp = update.getTimestamp();
        Instant end = update.getEnd();
        if (timestamp == null && end == null && value != null) {
            JsonNode tree = JsonUtils.reader.valueToTree(value);
            timestamp = DocumentSettings.instantAt(tree, DocumentSettings.timestampPath(type));
            end = DocumentSettings.instantAt(tree, DocumentSettings.endPath(type));
        }
        return serializer.toDocument(value, id, collection, timestamp, end);
    }

    private void store(SerializedDocument document, boolean ifNotExists) {
        Map<String, SerializedDocument> collection = collection(document.getCollection());
        if (ifNotExists) {
            if (collection.putIfAbsent(document.getId(), document) != null) {
                return;
            }
        } else {
            collection.put(document.getId(), document);
        }
        if (onIndexed != null) {
            onIndexed.accept(document);
        }
    }

    private Map<String, SerializedDocument> collection(String name) {
        return collections.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    @Override
    public <T> Optional<T> getDocument(Object id, String collection, Class<T> type) {
        Map<String, SerializedDocument> documents = collections.get(collection);
        SerializedDocument document = documents == null ? null : documents.get(DocumentPaths.scalar(id));
        if (document == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(JsonUtils.fromJson(document.getDocument().getValue(), type));
    }

    @Override
    public CompletableFuture<Void> deleteDocument(String id, String collection, Guarantee guarantee) {
        Map<String, SerializedDocument> documents = collections.get(collection);
        if (documents != null) {
            documents.remove(id);
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Every collection that holds documents, by name. */
    @Override
    public List<SearchCollection> getSearchCollections() {
        return collections.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .map(e -> new SearchCollection(e.getKey()))
                .sorted(Comparator.comparing(SearchCollection::getName)).toList();
    }

    @Override
    public <T> Search<T> search(Class<T> type) {
        return search(SearchQuery.builder().collection(DocumentSettings.collection(type)), type);
    }

    @Override
    public Search<?> search(String collection) {
        return search(SearchQuery.builder().collection(collection), null);
    }

    @Override
    public Search<?> search(SearchQuery.Builder query) {
        return search(query, null);
    }

    private <T> Search<T> search(SearchQuery.Builder query, Class<T> type) {
        return new DefaultSearch<>(query, () -> {
            String collection = query.build().getCollection();
            if (collection != null) {
                Map<String, SerializedDocument> documents = collections.get(collection);
                return documents == null ? List.of() : documents.values();
            }
            return collections.values().stream().flatMap(c -> c.values().stream()).toList();
        }, type);
    }
}
