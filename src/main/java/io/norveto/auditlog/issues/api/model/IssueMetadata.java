/*
 * Immutable record of where an issue came from: message, client, trace, branch, correlation and
 * invocation identifiers, plus consumer, version details and a timestamp. The Lombok builder with
 * toBuilder lets callers copy an instance with some fields changed.
 */
package io.norveto.auditlog.issues.api.model;

import java.time.Instant;

import lombok.Builder;

@Builder(toBuilder = true)
public record IssueMetadata(String messageId,
                            String messageIndex,
                            String clientId,
                            String traceId,
                            String traceElement,
                            String branchId,
                            String correlationId,
                            String invocationId,
                            String consumer,
                            String applicationVersion,
                            String versionId, Instant timestamp) {
}
