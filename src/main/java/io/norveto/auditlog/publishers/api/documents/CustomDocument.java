/*
 * Search-index document for custom messages, which differ from the other subtypes by carrying a
 * topic. The COLLECTION constant feeds both @Searchable and getCollection, and the no-arg
 * constructor serves deserialization.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import static io.norveto.common.MessageType.CUSTOM;

@Searchable(collection = CustomDocument.COLLECTION, timestampPath = "timestamp")
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public final class CustomDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.custom";

    public CustomDocument(SerializedMessage message, String topic) {
        // Puts the topic into metadata under $topic on the message handed to the base constructor,
        // so the topic reaches the metadata step there.
        super(CUSTOM, message.withMetadata(message.getMetadata().with("$topic", topic)));
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }

}
