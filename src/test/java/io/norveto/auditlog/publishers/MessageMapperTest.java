/*
 * Checks that MessageMapper turns a serialized message into the document class for its type. It
 * derives the short type, the payload size, the index timestamp and the document timestamp, keeps
 * the topic and headers only where they apply, and handles the web and metrics payloads specially.
 * Every message goes through one helper that fixes the payload type, the send time and an index
 * offset of 3.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.auditlog.publishers.api.documents.MetricsDocument;
import io.norveto.common.MessageType;
import io.norveto.common.api.Data;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.tracking.IndexUtils;
import io.norveto.sdk.web.WebRequest;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class MessageMapperTest {
    private static final Instant sent = Instant.parse("2026-01-01T10:00:00Z");
    /**
     * An Authorization header to be scrambled, and a forwarded-for list whose first address is the
     * client.
     */
    private static final Metadata headers = Metadata.of("headers", Map.of(
            "Authorization", List.of("Bearer x"), "X-Forwarded-For", List.of("10.1.2.3, 10.0.0.1")));

    /**
     * Builds the message with payload type Thing[] and an index 3 units past the given time, with
     * the send time as its timestamp.
     */
    private static IndexedDocument map(MessageType type, String payload, Metadata metadata, Instant indexTime) {
        return new MessageMapper(type, "orders").createDocument(SerializedMessage.builder().messageId("m")
                .data(new Data<>(payload.getBytes(), "com.acme.Thing[]", 2, "application/json")).metadata(metadata)
                .index(IndexUtils.indexFromTimestamp(indexTime) + 3).timestamp(sent.toEpochMilli()).build());
    }

    @Test
    void createsTheDocumentOfEachTypeWithItsIndexTimesAndTopic() {
        Instant deadline = sent.plusSeconds(3600);
        for (MessageType type : List.of(MessageType.COMMAND, MessageType.EVENT, MessageType.QUERY, MessageType.RESULT,
                                        MessageType.ERROR, MessageType.METRICS, MessageType.SCHEDULE, MessageType.CUSTOM,
                                        MessageType.WEBREQUEST, MessageType.WEBRESPONSE)) {
            IndexedDocument document = map(type, "{\"a\":1}", headers, deadline);
            // The document class is named after the type, ignoring case, for example WEBREQUEST
            // maps to a class whose name equals "WebRequestDocument" in any case.
            assertThat(document.getClass().getSimpleName()).isEqualToIgnoringCase(type + "Document");
            assertThat(document.getMessageType()).isEqualTo(type);
            // Thing[] becomes Thing_array.
            assertThat(document.getSimpleType()).isEqualTo("Thing_array");
            // The payload {"a":1} is 7 bytes.
            assertThat(document.getPayloadSize()).isEqualTo(7);
            // The index offset of 3 adds 3 nanoseconds to the time encoded in the index.
            assertThat(document.getIndexTimestamp()).isEqualTo(deadline.plusNanos(3));
            // A SCHEDULE document is timestamped with the index time, which here stands for the
            // deadline; all other types use the send time.
            assertThat(document.getTimestamp()).isEqualTo(type == MessageType.SCHEDULE ? deadline : sent);
            // Only CUSTOM documents record the topic in metadata.
            assertThat(document.getMetadata().get("$topic")).isEqualTo(type == MessageType.CUSTOM ? "orders" : null);
            // Headers are kept only for WEBREQUEST and WEBRESPONSE.
            assertThat(document.getMetadata().containsKey("headers")).isEqualTo(type.name().startsWith("WEB"));
        }
        // DOCUMENT has no mapping and is refused.
        assertThatThrownBy(() -> map(MessageType.DOCUMENT, "{}", headers, sent)).isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void webDocumentsKeepThePayloadFieldWithSecretsScrambledAndTheClientAddress() {
        // Only the inner payload field is kept, with password scrambled; the sibling other is
        // dropped.
        IndexedDocument request = map(MessageType.WEBREQUEST, "{\"payload\":{\"password\":\"p\",\"n\":1},\"other\":1}", headers, sent);
        assertThat(request.getPayload()).isEqualTo("{\"password\":\"<value scrambled>\",\"n\":1}");
        // The client address is the first entry of X-Forwarded-For.
        assertThat(request.getIpAddress()).isEqualTo("10.1.2.3");
        assertThat(WebRequest.getHeader(request.getMetadata(), "Authorization")).hasValue("<value scrambled>");
        // An array inside payload is kept as given.
        assertThat(map(MessageType.WEBRESPONSE, "{\"payload\":[1,2]}", headers, sent).getPayload()).isEqualTo("[1,2]");
        // With gzip Content-Encoding no payload is stored.
        assertThat(map(MessageType.WEBREQUEST, "{\"a\":1}", headers.with("headers", Map.of("Content-Encoding", List.of("gzip"))),
                       sent).getPayload()).isNull();
    }

    @Test
    void metricsDocumentsReadDurationSizeLagAndBytes() {
        // The last index lies 250 ms before the index time, which gives millisecondsBehind 250.
        long lastIndex = IndexUtils.indexFromTimestamp(sent.minusMillis(250));
        MetricsDocument metrics = (MetricsDocument) map(MessageType.METRICS, "{\"nanosecondDuration\":1500000,\"messageBatch\":"
                + "{\"size\":4,\"lastIndex\":" + lastIndex + ",\"bytes\":99},\"timestamp\":" + (sent.toEpochMilli() - 1) + "}",
                Metadata.empty(), sent);
        // 1,500,000 ns rounds to 2 ms. The server duration is 1 ms, the send time minus the
        // payload timestamp.
        assertThat(List.of(metrics.getMillisecondDuration(), metrics.getMillisecondsBehind(), metrics.getBytes(),
                           metrics.getServerMsDuration())).containsExactly(2L, 250L, 99L, 1L);
        assertThat(metrics.getSize()).isEqualTo(4);
        // Without a duration in the payload, the msDuration metadata value is used instead.
        assertThat(((MetricsDocument) map(MessageType.METRICS, "{}", Metadata.of("msDuration", "12"), sent))
                           .getMillisecondDuration()).isEqualTo(12);
    }
}
