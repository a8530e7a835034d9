/*
 * The only two levels an issue can have.
 */
package io.norveto.auditlog.issues.api.model;

public enum IssueLevel {
    ERROR, WARNING
}
