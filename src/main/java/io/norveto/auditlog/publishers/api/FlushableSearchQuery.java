/*
 * Search queries implement this to say whether a flush is requested.
 */
package io.norveto.auditlog.publishers.api;

public interface FlushableSearchQuery {
    default boolean forceFlush() {
        return false;
    }
}
