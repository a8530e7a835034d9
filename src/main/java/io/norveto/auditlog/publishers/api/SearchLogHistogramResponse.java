/*
 * Immutable histogram result whose buckets each pair a timestamp string with a count.
 */
package io.norveto.auditlog.publishers.api;

import java.util.List;

import lombok.Value;

@Value
public class SearchLogHistogramResponse {
    List<SearchLogHistogramBucket> buckets;

    @Value
    public static class SearchLogHistogramBucket {
        String timestamp;
        long count;
    }
}
