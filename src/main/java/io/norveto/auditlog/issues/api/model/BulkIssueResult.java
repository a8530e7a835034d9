/*
 * Pairs one issue id with the outcome of a bulk action on it.
 */
package io.norveto.auditlog.issues.api.model;

import jakarta.validation.constraints.NotNull;

public record BulkIssueResult(@NotNull IssueId issueId, @NotNull BulkIssueOutcome outcome) {
}
