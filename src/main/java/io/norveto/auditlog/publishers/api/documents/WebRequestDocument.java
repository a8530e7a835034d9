/*
 * Builds the web-request document, relying on `WebDocument` for header scrambling, payload and
 * client IP. It is tagged `WEBREQUEST` and stored in the web-requests collection named both here
 * and in `Searchable`.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor
@Searchable(collection = WebRequestDocument.COLLECTION, timestampPath = "timestamp")
public class WebRequestDocument extends WebDocument {
    public static final String COLLECTION = "$auditlog.web-requests";

    public WebRequestDocument(SerializedMessage m) {
        super(MessageType.WEBREQUEST, m);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
