/*
 * Tests ZipCompressingInputStream.compress, which turns a source stream into a readable zip stream
 * with one named entry. The tests read the zip back with ZipInputStream to check the round trip.
 * They also check how source failures surface to the reader, and that closing the zip stream
 * before it is finished closes the source.
 */
package io.norveto.auditlog.searchcollections.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ZipCompressingInputStreamTest {

    @Test
    void streamsAZipOfOneEntryLargerThanThePipe() throws IOException {
        // Random bytes hardly compress, so the archive is about as large as the 300,000-byte
        // source. The fixed seed makes every run use the same data.
        byte[] source = new byte[300_000];
        new Random(7).nextBytes(source);
        try (ZipInputStream zip = new ZipInputStream(
                ZipCompressingInputStream.compress(new ByteArrayInputStream(source), "export.ndjson"))) {
            assertThat(zip.getNextEntry().getName()).isEqualTo("export.ndjson");
            assertThat(zip.readAllBytes()).isEqualTo(source);
            // A second entry must not exist.
            assertThat(zip.getNextEntry()).isNull();
        }
    }

    @Test
    void reportsAFailedSourceInsteadOfEndingTheArchive() throws IOException {
        // An IOException from the source, thrown after 100,000 good bytes, reaches the reader
        // unchanged rather than ending the archive.
        try (InputStream zip = ZipCompressingInputStream.compress(failingAfter(100_000, new IOException("disk gone")), "a")) {
            assertThatThrownBy(zip::readAllBytes).isInstanceOf(IOException.class).hasMessage("disk gone");
        }
        // A runtime failure is wrapped in an IOException with a fixed message and keeps the
        // original as root cause. Here the zip is read byte by byte until the failure surfaces.
        try (InputStream zip = ZipCompressingInputStream.compress(failingAfter(10, new IllegalStateException("bad")), "a")) {
            assertThatThrownBy(() -> {
                while (zip.read() >= 0) {
                }
            }).isInstanceOf(IOException.class).hasMessage("Could not compress search collection export")
                    .hasRootCauseMessage("bad");
        }
    }

    @Test
    void closingAnUnfinishedExportClosesTheSource() throws IOException {
        AtomicBoolean closed = new AtomicBoolean();
        // A source that never ends, so the export can only stop by being closed. close records
        // that it was called.
        InputStream endless = new InputStream() {
            @Override
            public int read() {
                return 'x';
            }

            @Override
            public void close() {
                closed.set(true);
            }
        };
        InputStream zip = ZipCompressingInputStream.compress(endless, "a");
        // Reading 1000 bytes shows the export is running before it is closed.
        assertThat(zip.readNBytes(1000)).hasSize(1000);
        zip.close();
        assertThat(closed).isTrue();
    }

    /**
     * SequenceInputStream first yields the given number of zero bytes, then the second stream
     * throws on its first read. The exception is thrown as is if it is an IOException and cast to
     * RuntimeException otherwise, so callers pass one of the two.
     */
    private static InputStream failingAfter(int bytes, Exception failure) {
        return new SequenceInputStream(new ByteArrayInputStream(new byte[bytes]), new InputStream() {
            @Override
            public int read() throws IOException {
                if (failure instanceof IOException io) throw io;
                throw (RuntimeException) failure;
            }
        });
    }
}
