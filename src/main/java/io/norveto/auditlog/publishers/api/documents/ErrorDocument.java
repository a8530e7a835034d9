/*
 * Search-index document for error messages. The constructor tags the message as ERROR and leaves
 * every field to IndexedDocument. The COLLECTION constant is shared by @Searchable and
 * getCollection, so the annotation and method name the same collection.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import static io.norveto.common.MessageType.ERROR;

@Searchable(collection = ErrorDocument.COLLECTION, timestampPath = "timestamp")
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public final class ErrorDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.errors";

    public ErrorDocument(SerializedMessage message) {
        super(ERROR, message);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
