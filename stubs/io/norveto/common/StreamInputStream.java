// Stand-in for the platform SDK: an InputStream that writes the items of a stream lazily, as bytes are read.
package io.norveto.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.stream.Stream;

public class StreamInputStream<T> extends InputStream {
    private final Stream<T> stream;
    private final ItemWriter<T> writer;
    private Iterator<T> iterator;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] current = new byte[0];
    private int position;
    private boolean closed;

    @FunctionalInterface
    public interface ItemWriter<T> {
        void write(T item, OutputStream output) throws IOException;
    }

    public StreamInputStream(Stream<T> stream, ItemWriter<T> writer) {
        this.stream = stream;
        this.writer = writer;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return current[position++] & 0xff;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int count = Math.min(length, current.length - position);
        System.arraycopy(current, position, target, offset, count);
        position += count;
        return count;
    }

    /** Makes sure unread bytes are available; false at the end of the stream. */
    private boolean fill() throws IOException {
        while (position >= current.length) {
            if (closed) {
                return false;
            }
            if (iterator == null) {
                iterator = stream.iterator();
            }
            if (!iterator.hasNext()) {
                close();
                return false;
            }
            buffer.reset();
            writer.write(iterator.next(), buffer);
            current = buffer.toByteArray();
            position = 0;
        }
        return true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            stream.close();
        }
    }
}
