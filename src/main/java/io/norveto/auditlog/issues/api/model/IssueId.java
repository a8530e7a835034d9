/*
 * Typed id for Issue, built from a functional id string.
 */
package io.norveto.auditlog.issues.api.model;

import io.norveto.sdk.modeling.Id;

public class IssueId extends Id<Issue> {
    public IssueId(String functionalId) {
        super(functionalId);
    }
}
