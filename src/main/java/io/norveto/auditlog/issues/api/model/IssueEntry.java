/*
 * One searchable occurrence, tied to an issue through issueId, with its own entry id, details,
 * metadata and sequence. Its timestamp is the time path for searches in its collection.
 */
package io.norveto.auditlog.issues.api.model;

import io.norveto.common.search.Facet;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.persisting.search.Searchable;

import java.time.Instant;

@Searchable(timestampPath = "timestamp", collection = IssueEntry.COLLECTION)
public record IssueEntry(@EntityId String entryId,
                         @Facet IssueId issueId,
                         IssueDetails details,
                         IssueMetadata metadata,
                         Instant timestamp,
                         int sequence) {
    public static final String COLLECTION = "issue-entries";
}
