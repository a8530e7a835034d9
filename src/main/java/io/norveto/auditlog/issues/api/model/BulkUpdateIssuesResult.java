/*
 * Collects per-issue bulk outcomes; each entry is validated as well.
 */
package io.norveto.auditlog.issues.api.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record BulkUpdateIssuesResult(@NotNull List<@Valid BulkIssueResult> results) {
}
