/*
 * Checks local capture: with local mode on and a capture file set, each document is appended as
 * one JSON line, and writing is refused once the file has grown past 1 GiB. The settings are read
 * from system properties on each call, so the tests switch them between calls and clear them
 * afterwards.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.documents.GenericLogDocument;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.common.serialization.JsonUtils;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class LocalIngestionPolicyCaptureTest {
    private static final long ONE_GIB = 1024L * 1024L * 1024L;

    @TempDir
    Path directory;

    /**
     * System properties are shared by the whole JVM, so leaving them set would switch capture on
     * in other tests.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("AUDITLOG_LOCAL");
        System.clearProperty("AUDITLOG_CAPTURE_FILE");
    }

    private static IndexedDocument document(String messageId) {
        var document = new GenericLogDocument();
        document.setMessageId(messageId);
        return document;
    }

    @Test
    void appendsOneJsonLinePerDocumentOnlyInLocalModeWithAFile() throws Exception {
        // The file sits in a directory that does not exist yet, so capture has to create it.
        Path file = directory.resolve("nested/capture.jsonl");
        System.setProperty("AUDITLOG_CAPTURE_FILE", file.toString());
        // Capture with a file but without local mode writes nothing, not even the file.
        LocalIngestionPolicy.capture(List.of(document("outside")));
        assertThat(file).doesNotExist();

        System.setProperty("AUDITLOG_LOCAL", "true");
        // Across two calls, every document becomes one line, in order.
        LocalIngestionPolicy.capture(List.of(document("a"), document("b")));
        LocalIngestionPolicy.capture(List.of(document("c")));
        assertThat(Files.readAllLines(file)).extracting(line -> JsonUtils.readTree(line).path("messageId").asText())
                .containsExactly("a", "b", "c");

        // A blank path switches capture off; the existing file keeps its three lines.
        System.setProperty("AUDITLOG_CAPTURE_FILE", " ");
        LocalIngestionPolicy.capture(List.of(document("d")));
        assertThat(Files.readAllLines(file)).hasSize(3);
    }

    @Test
    void stopsOnceTheFileHasPassedOneGiB() throws Exception {
        Path file = directory.resolve("capture.jsonl");
        System.setProperty("AUDITLOG_LOCAL", "true");
        System.setProperty("AUDITLOG_CAPTURE_FILE", file.toString());
        // Gives the file a length of exactly 1 GiB without writing any data.
        try (var sparse = new RandomAccessFile(file.toFile(), "rw")) {
            sparse.setLength(ONE_GIB);
        }
        // A file of exactly 1 GiB still accepts a write; the limit applies only after it has been
        // passed.
        LocalIngestionPolicy.capture(List.of(document("last")));
        assertThat(Files.size(file)).isGreaterThan(ONE_GIB);

        // Once the file is past the limit, the next call throws instead of writing.
        assertThatThrownBy(() -> LocalIngestionPolicy.capture(List.of(document("refused"))))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("1 GiB");
    }
}
