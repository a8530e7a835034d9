/*
 * Gives each issue-changing command a default legality check that throws IllegalCommandException
 * with "Issue not found" when the issue passed in is null.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import jakarta.annotation.Nullable;

public interface IssueUpdate extends IssueCommand {

    @AssertLegal
    default void assertExists(@Nullable Issue issue) {
        if (issue == null) {
            throw new IllegalCommandException("Issue not found");
        }
    }
}
