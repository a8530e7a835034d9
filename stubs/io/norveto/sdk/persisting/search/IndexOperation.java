// Stand-in for the platform SDK: a document write being prepared (collection, id, period, ifNotExists).
package io.norveto.sdk.persisting.search;

import io.norveto.common.api.search.BulkUpdate;
import io.norveto.common.api.search.DocumentPaths;

import java.time.Instant;
import java.util.List;

public class IndexOperation {
    private final DocumentStore store;
    private final Object value;
    private String collection;
    private String id;
    private Instant start;
    private Instant end;
    private boolean ifNotExists;

    IndexOperation(DocumentStore store, Object value) {
        this.store = store;
        this.value = value;
    }

    public IndexOperation collection(String collection) {
        this.collection = collection;
        return this;
    }

    public IndexOperation id(Object id) {
        this.id = DocumentPaths.scalar(id);
        return this;
    }

    public IndexOperation period(Instant start, Instant end) {
        this.start = start;
        this.end = end;
        return this;
    }

    public IndexOperation ifNotExists(boolean ifNotExists) {
        this.ifNotExists = ifNotExists;
        return this;
    }

    public BulkUpdate toBulkUpdate() {
        return new BulkUpdate(value, id, collection, start, end, ifNotExists);
    }

    public void indexAndWait() {
        store.bulkUpdate(List.of(toBulkUpdate())).join();
    }
}
