/*
 * Holds the result of a stats query as a list of buckets, each with a timestamp, key, series,
 * count and value.
 */
package io.norveto.auditlog.publishers.api;

import java.util.List;

import lombok.Value;

@Value
public class SearchLogStatsResponse {
    List<SearchLogStatsBucket> buckets;

    @Value
    public static class SearchLogStatsBucket {
        String timestamp;
        String key;
        String series;
        long count;
        double value;
    }
}
