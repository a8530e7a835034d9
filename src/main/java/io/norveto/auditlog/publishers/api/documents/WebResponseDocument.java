/*
 * Builds the web-response document on top of `WebDocument`, which handles header scrambling,
 * payload and client IP. It is tagged `WEBRESPONSE`, and `getCollection` returns the web-responses
 * name also given to `Searchable`.
 */
package io.norveto.auditlog.publishers.api.documents;

import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.Searchable;

import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor
@Searchable(collection = WebResponseDocument.COLLECTION, timestampPath = "timestamp")
public class WebResponseDocument extends WebDocument {
    public static final String COLLECTION = "$auditlog.web-responses";

    public WebResponseDocument(SerializedMessage m) {
        super(MessageType.WEBRESPONSE, m);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
