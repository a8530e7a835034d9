// Stand-in for the platform SDK: raw access to a namespace's stored documents.
package io.norveto.sdk.persisting.search;

import io.norveto.common.Guarantee;
import io.norveto.common.api.search.GetDocuments;
import io.norveto.common.api.search.SerializedDocument;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SearchClient {
    /** Stores the documents; with ifNotExists an existing id in the same collection is kept. */
    CompletableFuture<Void> index(List<SerializedDocument> documents, Guarantee guarantee, boolean ifNotExists);

    /** The documents with the given ids, in the request's collection or, without one, in any collection. */
    Collection<SerializedDocument> fetch(GetDocuments request);
}
