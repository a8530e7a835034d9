/*
 * Search-index document for event messages. The constructor tags the message as EVENT and lets
 * IndexedDocument extract every field. @Searchable and getCollection both read the COLLECTION
 * constant, so the stored collection and the reported one agree.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import static io.norveto.common.MessageType.EVENT;

@Searchable(collection = EventDocument.COLLECTION, timestampPath = "timestamp")
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public final class EventDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.events";

    public EventDocument(SerializedMessage message) {
        super(EVENT, message);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
