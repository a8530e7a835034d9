/*
 * Wraps a serialized result message as a document for the result collection. All fields come from
 * `IndexedDocument` via the `RESULT` type, and `getCollection` repeats the name given to
 * `Searchable`.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor
@Searchable(collection = ResultDocument.COLLECTION, timestampPath = "timestamp")
public class ResultDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.result";

    public ResultDocument(SerializedMessage m) {
        super(MessageType.RESULT, m);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
