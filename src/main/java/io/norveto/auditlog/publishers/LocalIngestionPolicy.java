/*
 * Applies local-mode rules to audit ingestion, reading application properties on every call.
 * include filters out messages that come from the monitoring client itself, and capture appends
 * indexed documents to a file as JSON lines. Outside local mode, include accepts every message and
 * capture does nothing.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.configuration.ApplicationProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class LocalIngestionPolicy {
    private LocalIngestionPolicy() {
    }

    public static boolean include(SerializedMessage message) {
        if (!ApplicationProperties.getBooleanProperty("AUDITLOG_LOCAL", false)) {
            return true;
        }
        // A message is dropped if its source or $clientId equals this prefix, or if its
        // $clientName is dev-auditlog whatever the prefix is.
        String prefix = ApplicationProperties.getProperty("AUDITLOG_MONITORING_CLIENT_PREFIX", "dev-auditlog");
        String clientId = message.getMetadata().get("$clientId");
        String clientName = message.getMetadata().get("$clientName");
        return (message.getSource() == null || !message.getSource().equals(prefix))
                && (clientId == null || !clientId.equals(prefix))
                && !"dev-auditlog".equals(clientName);
    }

    /**
     * Synchronized so that concurrent batches are appended whole, without interleaved lines.
     */
    public static synchronized void capture(List<IndexedDocument> documents) {
        String file = ApplicationProperties.getProperty("AUDITLOG_CAPTURE_FILE");
        if (!ApplicationProperties.getBooleanProperty("AUDITLOG_LOCAL", false) || file == null || file.isBlank()) {
            return;
        }
        try {
            Path path = Path.of(file);
            Files.createDirectories(path.toAbsolutePath().getParent());
            // The size is checked before writing, so the file can pass 1 GiB by up to one batch
            // before later calls fail.
            if (Files.exists(path) && Files.size(path) > 1024L * 1024L * 1024L) {
                throw new IllegalStateException("Audit dataset capture reached 1 GiB; stop the workload and collect the dataset");
            }
            StringBuilder lines = new StringBuilder();
            documents.forEach(d -> lines.append(JsonUtils.asJson(d)).append('\n'));
            Files.writeString(path, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("Could not capture audit dataset", e);
        }
    }
}
