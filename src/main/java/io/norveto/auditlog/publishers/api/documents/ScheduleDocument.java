/*
 * Wraps a serialized schedule message as a document in the schedules collection. All content is
 * filled by `IndexedDocument` with the `SCHEDULE` type, and `getCollection` returns the constant
 * the `Searchable` annotation also names.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor
@Searchable(collection = ScheduleDocument.COLLECTION, timestampPath = "timestamp")
public class ScheduleDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.schedules";

    public ScheduleDocument(SerializedMessage m) {
        super(MessageType.SCHEDULE, m);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
