/*
 * The three states an issue can be in: open, resolved or muted.
 */
package io.norveto.auditlog.issues.api.model;

public enum IssueStatus {
    OPEN,
    RESOLVED,
    MUTED
}
