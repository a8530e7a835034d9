// Stand-in for the platform SDK: message index = epoch milliseconds << 16 | offset within that millisecond.
package io.norveto.sdk.tracking;

import java.time.Instant;

public final class IndexUtils {
    private static final int OFFSET_BITS = 16;
    private static final long OFFSET_MASK = (1L << OFFSET_BITS) - 1;

    private IndexUtils() {
    }

    public static long indexFromTimestamp(Instant timestamp) {
        return indexFromMillis(timestamp.toEpochMilli());
    }

    public static long indexFromMillis(long epochMillis) {
        return epochMillis << OFFSET_BITS;
    }

    public static Instant timestampFromIndex(long index) {
        return Instant.ofEpochMilli(millisFromIndex(index));
    }

    public static long millisFromIndex(long index) {
        return index >> OFFSET_BITS;
    }

    public static long offsetFromIndex(long index) {
        return index & OFFSET_MASK;
    }
}
