/*
 * Holds one message type and topic, and for each serialized message builds the document class that
 * matches that type. Only CUSTOM documents receive the topic; every other type is built from the
 * message alone.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.documents.CommandDocument;
import io.norveto.auditlog.publishers.api.documents.CustomDocument;
import io.norveto.auditlog.publishers.api.documents.ErrorDocument;
import io.norveto.auditlog.publishers.api.documents.EventDocument;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.auditlog.publishers.api.documents.MetricsDocument;
import io.norveto.auditlog.publishers.api.documents.QueryDocument;
import io.norveto.auditlog.publishers.api.documents.ResultDocument;
import io.norveto.auditlog.publishers.api.documents.ScheduleDocument;
import io.norveto.auditlog.publishers.api.documents.WebRequestDocument;
import io.norveto.auditlog.publishers.api.documents.WebResponseDocument;
import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;

/**
 * Creates the appropriate document subclass for a serialized message type.
 */
public record MessageMapper(MessageType messageType, String topic) {

    public IndexedDocument createDocument(SerializedMessage message) {
        return switch (messageType) {
            case WEBREQUEST -> new WebRequestDocument(message);
            case WEBRESPONSE -> new WebResponseDocument(message);
            case METRICS -> new MetricsDocument(message);
            case CUSTOM -> new CustomDocument(message, topic);
            case SCHEDULE -> new ScheduleDocument(message);
            case COMMAND -> new CommandDocument(message);
            case EVENT -> new EventDocument(message);
            case ERROR -> new ErrorDocument(message);
            case QUERY -> new QueryDocument(message);
            case RESULT -> new ResultDocument(message);
            // A type without a branch above fails on each call, not when the record is created,
            // because the record does not check its type.
            default -> throw new UnsupportedOperationException("Unsupported message type: " + messageType);
        };
    }
}
