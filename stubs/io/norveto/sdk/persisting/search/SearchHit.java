// Stand-in for the platform SDK: one search result with its document id, time range and metadata.
package io.norveto.sdk.persisting.search;

import io.norveto.common.api.Metadata;
import io.norveto.common.api.search.SerializedDocument;
import lombok.Value;

import java.time.Instant;
import java.util.function.Function;

@Value
public class SearchHit<T> {
    String id;
    Instant timestamp;
    Instant end;
    Metadata metadata;
    T value;

    public static SearchHit<SerializedDocument> fromDocument(SerializedDocument document) {
        return new SearchHit<>(document.getId(), document.getTimestampInstant(),
                               document.getEndInstant(), Metadata.empty(), document);
    }

    <V> SearchHit<V> map(Function<T, V> mapper) {
        return new SearchHit<>(id, timestamp, end, metadata, mapper.apply(value));
    }
}
