/*
 * Exposes a source stream as a readable ZIP archive that holds it as one entry. A virtual thread
 * compresses into a pipe while the caller reads from the other end. That thread records success or
 * failure in a shared CompletableFuture. When a read hits end of data or an I/O error, it waits on
 * that future, so a compression failure is reported in place of a silent end or a bare pipe error.
 * close shuts the pipe and the source, then interrupts the compressor.
 */
package io.norveto.auditlog.searchcollections.api;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ZipCompressingInputStream extends FilterInputStream {
    /**
     * Once this buffer is full, the compressor blocks until the reader drains it.
     */
    private static final int PIPE_BUFFER_SIZE = 64 * 1024;

    private final InputStream source;
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private final Thread compressor;

    static InputStream compress(InputStream source, String entryName) throws IOException {
        return new ZipCompressingInputStream(Objects.requireNonNull(source), Objects.requireNonNull(entryName));
    }

    private ZipCompressingInputStream(InputStream source, String entryName) throws IOException {
        this(source, new PipedInputStream(PIPE_BUFFER_SIZE), entryName);
    }

    private ZipCompressingInputStream(InputStream source, PipedInputStream input, String entryName) throws IOException {
        super(input);
        this.source = source;
        PipedOutputStream output = new PipedOutputStream(input);
        // Compression starts during construction, so the caller must read or close the stream, or
        // the writer stays blocked on a full pipe.
        compressor = Thread.ofVirtual().name("search-collection-zip-export")
                .start(() -> compress(source, output, entryName));
    }

    @Override
    public int read() throws IOException {
        try {
            int result = super.read();
            // The pipe also reaches end of data when the writer closes after a failure, so the
            // future is joined to surface any such error.
            if (result < 0) verifyCompletion();
            return result;
        } catch (IOException e) {
            // Blocks until compression ends, then prefers the compressor's own failure over the
            // pipe error.
            throw compressionFailureOr(e);
        }
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        try {
            int result = super.read(bytes, offset, length);
            if (result < 0) verifyCompletion();
            return result;
        } catch (IOException e) {
            throw compressionFailureOr(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The nested finally blocks close the source and interrupt the thread even if closing
            // the pipe throws.
            super.close();
        } finally {
            try {
                source.close();
            } finally {
                compressor.interrupt();
            }
        }
    }

    private void compress(InputStream source, PipedOutputStream output, String entryName) {
        // The output is closed on both success and failure, which is what signals end of data to
        // the reader.
        try (source; output; ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry(entryName));
            source.transferTo(zip);
            zip.closeEntry();
            zip.finish();
        } catch (Throwable e) {
            completion.completeExceptionally(e);
            return;
        }
        completion.complete(null);
    }

    private void verifyCompletion() throws IOException {
        try {
            completion.join();
        } catch (CompletionException e) {
            throw asIOException(e.getCause());
        }
    }

    private IOException compressionFailureOr(IOException fallback) {
        try {
            completion.join();
            return fallback;
        } catch (CompletionException e) {
            return asIOException(e.getCause());
        }
    }

    private IOException asIOException(Throwable cause) {
        // IOExceptions pass through unchanged, and other causes are wrapped.
        return cause instanceof IOException ioException ? ioException
                : new IOException("Could not compress search collection export", cause);
    }
}
