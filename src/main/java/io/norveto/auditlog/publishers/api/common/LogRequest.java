/*
 * Log search request contract: force-flush flag plus sortable range filters.
 */
package io.norveto.auditlog.publishers.api.common;

import io.norveto.sdk.tracking.handling.Request;

import java.util.List;

public interface LogRequest<R> extends Request<R> {
    boolean forceFlush();
    List<SortableFilter<?>> sortableFilters();
}
