/*
 * Search-index document for command messages. The constructor tags the message as COMMAND and
 * leaves all field extraction to IndexedDocument. The COLLECTION constant drives both the
 * @Searchable annotation and getCollection, so both refer to one name.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import static io.norveto.common.MessageType.COMMAND;

@Searchable(collection = CommandDocument.COLLECTION, timestampPath = "timestamp")
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@ToString
public final class CommandDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.commands";

    public CommandDocument(SerializedMessage message) {
        super(COMMAND, message);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
