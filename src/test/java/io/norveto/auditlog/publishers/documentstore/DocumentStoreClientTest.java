/*
 * Checks that the document-store client keeps stored ERROR documents within a 15-minute retention,
 * a record limit and a byte limit, dropping the oldest first. All clients in a test share one
 * store, so a later client sees and trims what an earlier one stored. Each client gets a fixed
 * clock and is closed after the test. stored() lists the kept timestamps in ascending order.
 */
package io.norveto.auditlog.publishers.documentstore;

import io.norveto.auditlog.publishers.MessageMapper;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.common.MessageType;
import io.norveto.common.api.Data;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.persisting.search.DefaultDocumentStore;
import io.norveto.sdk.persisting.search.SearchHit;
import io.norveto.sdk.tracking.IndexUtils;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DocumentStoreClientTest {
    private static final Instant now = Instant.parse("2026-01-01T10:00:00Z");
    private final DefaultDocumentStore store = new DefaultDocumentStore("test", ns -> null, d -> { });
    private final List<DocumentStoreClient> clients = new ArrayList<>();

    private DocumentStoreClient client(long maxRecords, long maxBytes, Instant time) {
        DocumentStoreClient client = new DocumentStoreClient(() -> store, maxRecords, maxBytes, Duration.ofMinutes(15),
                                                             Clock.fixed(time, ZoneOffset.UTC));
        clients.add(client);
        return client;
    }

    @AfterEach
    void close() {
        clients.forEach(DocumentStoreClient::close);
    }

    /** An ERROR document indexed the given seconds before now. */
    private static IndexedDocument error(long secondsAgo, String payload) {
        Instant time = now.minusSeconds(secondsAgo);
        return new MessageMapper(MessageType.ERROR, null).createDocument(SerializedMessage.builder()
                .messageId("m").data(new Data<>(payload.getBytes(), "com.acme.E", 0, "application/json"))
                .metadata(Metadata.empty()).index(IndexUtils.indexFromTimestamp(time)).timestamp(time.toEpochMilli())
                .build());
    }

    private List<Instant> stored() {
        return store.search(DocumentStoreClient.COLLECTION).streamHits(Map.class).map(SearchHit::getTimestamp).sorted().toList();
    }

    @Test
    void rejectsAndExpiresDocumentsOutsideTheRetention() {
        DocumentStoreClient client = client(10, 1_000_000, now);
        // The 16-minute-old document is past the 15-minute retention and is counted as rejected;
        // the 10-minute and 1-minute ones are kept.
        assertThat(client.ingest(MessageType.ERROR, List.of(error(16 * 60, "{}"), error(600, "{}"), error(60, "{}")))).isTrue();
        assertThat(stored()).containsExactly(now.minusSeconds(600), now.minusSeconds(60));
        // records is compared as an int and the counters as longs, since map entries only match
        // when the types agree.
        assertThat(client.storageStatus()).containsEntry("records", 2).containsEntry("rejected", 1L);

        // Six minutes later the 10-minute document is 16 minutes old, so the new client evicts it.
        DocumentStoreClient later = client(10, 1_000_000, now.plusSeconds(360));
        assertThat(later.storageStatus()).containsEntry("records", 1).containsEntry("evicted", 1L);
        assertThat(stored()).containsExactly(now.minusSeconds(60));
    }

    @Test
    void evictsTheOldestToStayWithinTheRecordAndByteLimitsAndRejectsWhatCannotFit() {
        DocumentStoreClient client = client(2, 1_000_000, now);
        // Three documents into a two-record limit evict the oldest, the one 3 seconds old.
        client.ingest(MessageType.ERROR, List.of(error(3, "{}"), error(2, "{}"), error(1, "{}")));
        // The 4-second document is older than both kept ones and does not fit, so it is rejected
        // rather than pushing out newer documents.
        client.ingest(MessageType.ERROR, List.of(error(4, "{}"), error(1, "{}")));
        assertThat(stored()).containsExactly(now.minusSeconds(2), now.minusSeconds(1));
        Map<String, Object> status = client.storageStatus();
        assertThat(status).containsEntry("records", 2).containsEntry("evicted", 1L).containsEntry("rejected", 1L);

        // The two stored documents differ only in time, so half the total is taken as one
        // document's size.
        long size = (long) status.get("serializedBytes") / 2;
        // This limit holds two small documents but not three; with a size of 100 it is 250.
        DocumentStoreClient bytes = client(10, size * 5 / 2, now);
        // Adding the new document to the two already stored evicts the oldest, the one 2 seconds
        // old. The padded document is at least three sizes on its own, so it is rejected.
        bytes.ingest(MessageType.ERROR, List.of(error(0, "{}"), error(5, "\"" + "x".repeat((int) size * 3) + "\"")));
        assertThat(stored()).containsExactly(now.minusSeconds(1), now);
        assertThat(bytes.storageStatus()).containsEntry("serializedBytes", 2 * size).containsEntry("rejected", 1L);
        // A zero record limit is refused at construction.
        assertThatThrownBy(() -> client(0, 1, now)).isInstanceOf(IllegalArgumentException.class);
    }
}
