// Stand-in for the platform SDK: a namespace's document store (index, get, delete, search).
package io.norveto.sdk.persisting.search;

import io.norveto.common.Guarantee;
import io.norveto.common.api.search.BulkUpdate;
import io.norveto.common.api.search.SearchCollection;
import io.norveto.common.api.search.SearchQuery;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface DocumentStore {
    DocumentStore forNamespace(String namespace);

    JacksonSerializer getSerializer();

    IndexOperation prepareIndex(Object value);

    CompletableFuture<Void> bulkUpdate(List<BulkUpdate> updates);

    <T> Optional<T> getDocument(Object id, String collection, Class<T> type);

    CompletableFuture<Void> deleteDocument(String id, String collection, Guarantee guarantee);

    List<SearchCollection> getSearchCollections();

    <T> Search<T> search(Class<T> type);

    Search<?> search(String collection);

    Search<?> search(SearchQuery.Builder query);
}
