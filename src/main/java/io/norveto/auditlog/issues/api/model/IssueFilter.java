/*
 * Pairs a field name and value with an include flag.
 */
package io.norveto.auditlog.issues.api.model;

public record IssueFilter(String field, String value, boolean include) {
}
