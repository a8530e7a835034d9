/*
 * Wraps a serialized query message as a document for the query collection. All fields come from
 * `IndexedDocument` via the `QUERY` message type, and `getCollection` returns the same name the
 * `Searchable` annotation uses.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor
@Searchable(collection = QueryDocument.COLLECTION, timestampPath = "timestamp")
public class QueryDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.query";

    public QueryDocument(SerializedMessage m) {
        super(MessageType.QUERY, m);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
