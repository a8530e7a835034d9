/*
 * Stored, searchable state of one grouped issue, kept as a plain document rather than
 * event-sourced, and not cached. firstSeen and lastSeen bound its time span. Count, versions, mute
 * deadline and status are changed by issue commands copying it through toBuilder.
 */
package io.norveto.auditlog.issues.api.model;

import io.norveto.common.search.Facet;
import io.norveto.common.search.Sortable;
import io.norveto.sdk.modeling.Aggregate;
import io.norveto.sdk.modeling.EntityId;

import java.time.Instant;

import lombok.Builder;

@Builder(toBuilder = true)
@Aggregate(eventSourced = false, cached = false, searchable = true, collection = Issue.COLLECTION,
        timestampPath = "firstSeen", endPath = "lastSeen")
public record Issue(@EntityId @Facet IssueId issueId,
                    @Facet IssueDetails details,
                    @Sortable int count,
                    @Sortable Instant firstSeen,
                    @Sortable Instant lastSeen,
                    String firstApplicationVersion,
                    @Facet String applicationVersion,
                    String resolvedAtApplicationVersion,
                    Instant muteDeadline,
                    @Facet IssueStatus status) {
    public static final String COLLECTION = "issues";
}
