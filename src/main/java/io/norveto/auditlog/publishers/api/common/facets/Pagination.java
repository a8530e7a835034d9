/*
 * Page window of count items starting at offset from; nextPage moves it forward, e.g. (0,20) to
 * (20,20).
 */
package io.norveto.auditlog.publishers.api.common.facets;

import com.fasterxml.jackson.annotation.JsonIgnore;

public record Pagination(int from, int count) {
    public Pagination nextPage() {
        return new Pagination(end(), count);
    }

    @JsonIgnore
    public int end() {
        return from + count;
    }
}
