/*
 * The possible per-issue outcomes carried in a bulk result.
 */
package io.norveto.auditlog.issues.api.model;

public enum BulkIssueOutcome {
    SUCCEEDED,
    SKIPPED,
    FAILED
}
