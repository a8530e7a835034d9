/*
 * Immutable response carrying term buckets, each pairing a key with its count.
 */
package io.norveto.auditlog.publishers.api;

import java.util.List;

import lombok.Value;

@Value
public class SearchLogTermsResponse {
    List<SearchLogTermsBucket> buckets;

    @Value
    public static class SearchLogTermsBucket {
        String key;
        long count;
    }
}
