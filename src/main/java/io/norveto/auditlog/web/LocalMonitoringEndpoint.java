/*
 * Accepts batches of application log lines over HTTP when the AUDITLOG_LOCAL property is true.
 * Each line becomes a log document, and the batch goes to the ingest client. Every document gets a
 * message index from one counter shared by all requests, a payload cut to 16,384 characters, and a
 * level parsed from the text or guessed from the stream. A status call reports heap usage and the
 * storage state.
 */
package io.norveto.auditlog.web;

import io.norveto.auditlog.publishers.Client;
import io.norveto.auditlog.publishers.LocalIngestionPolicy;
import io.norveto.auditlog.publishers.api.documents.GenericLogDocument;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.auditlog.publishers.documentstore.DocumentStoreClient;
import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.tracking.IndexUtils;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.Path;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "AUDITLOG_LOCAL", havingValue = "true")
@Path("/logs/local")
public class LocalMonitoringEndpoint {
    /**
     * The level word must start the line or follow whitespace, must be followed by a colon or
     * whitespace, and is case-sensitive: "INFO: ready" matches, while "[INFO]", "INFORMATION" and
     * "info:" do not.
     */
    private static final Pattern LOG_LEVEL =
            Pattern.compile("(?:^|\\s)(TRACE|DEBUG|INFO|WARN|WARNING|ERROR|FATAL)(?=[:\\s])");
    private final Client client;
    private final AtomicLong index = new AtomicLong();

    public LocalMonitoringEndpoint(Client client) { this.client = client; }

    public record ApplicationLog(String application, String instance, String stream, String line, Instant timestamp) {}

    @HandlePost("/application-logs")
    public void ingest(List<ApplicationLog> lines) {
        // A batch of 200 lines passes; 201 is rejected before any document is built.
        if (lines.size() > 200) throw new IllegalArgumentException("At most 200 application log lines per batch");
        var documents = lines.stream().map(this::document).toList();
        // Capture runs before ingest, so it sees the batch even when ingest then fails.
        LocalIngestionPolicy.capture(documents);
        if (!this.client.ingest(MessageType.CUSTOM, documents)) {
            throw new IllegalStateException("Application log ingest failed");
        }
    }

    private IndexedDocument document(ApplicationLog line) {
        var document = new GenericLogDocument();
        var timestamp = line.timestamp() == null ? Instant.now() : line.timestamp();
        // The index is one more than the last one issued, unless the timestamp maps to a larger
        // index, so it keeps rising for equal or older timestamps: with a previous index of 100
        // and a timestamp index of 50, the line gets 101.
        var messageIndex = index.updateAndGet(previous ->
                Math.max(previous + 1, IndexUtils.indexFromTimestamp(timestamp)));
        var text = line.line() == null ? "" : line.line().substring(0, Math.min(16_384, line.line().length()));
        document.setMessageId(UUID.randomUUID().toString());
        document.setMessageType(MessageType.CUSTOM);
        document.setMessageIndex(Long.toString(messageIndex));
        // Derived from the assigned index, not from the line's timestamp, so it can be later when
        // the index was bumped.
        document.setIndexTimestamp(IndexUtils.timestampFromIndex(messageIndex)
                .plusNanos(IndexUtils.offsetFromIndex(messageIndex)));
        document.setTimestamp(timestamp);
        document.setType("application_log");
        document.setSimpleType("application_log");
        document.setPayload(text);
        // Counts UTF-8 bytes, so it can exceed the 16,384-character limit for non-ASCII text.
        document.setPayloadSize(text.getBytes(StandardCharsets.UTF_8).length);
        document.setMetadata(Metadata.of("$clientName", line.application(), "$clientId", line.instance()));
        // A line may lack its application or stream, so the map must allow null values.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("fzc.logCategory", "application_logs");
        properties.put("applicationType", "customer");
        properties.put("applicationId", line.application());
        properties.put("stream", line.stream());
        properties.put("level", level(text, line.stream()));
        properties.put("_msg", text);
        properties.put("message", text);
        properties.put("application", line.application());
        document.setAdditionalProperties(properties);
        return document;
    }

    static String level(String text, String stream) {
        var matcher = LOG_LEVEL.matcher(text);
        if (matcher.find()) {
            return switch (matcher.group(1)) {
                case "WARNING" -> "WARN";
                case "FATAL" -> "ERROR";
                default -> matcher.group(1);
            };
        }
        // With no level word, stderr lines count as ERROR and all others, including a null stream,
        // as INFO.
        return "stderr".equals(stream) ? "ERROR" : "INFO";
    }


    @HandleGet("/status")
    public Map<String, Object> status() {
        Runtime runtime = Runtime.getRuntime();
        return Map.of("heapUsedBytes", runtime.totalMemory() - runtime.freeMemory(), "heapMaxBytes", runtime.maxMemory(),
                "storage", client instanceof DocumentStoreClient documents ? documents.storageStatus() : Map.of("type", "victorialogs"));
    }

}
