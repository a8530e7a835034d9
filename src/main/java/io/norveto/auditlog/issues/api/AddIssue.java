/*
 * Command that creates a new issue aggregate. The legality check rejects it when an issue with
 * this id is already loaded. The apply step builds an OPEN issue with a count of one, whose first
 * and last seen times both take lastSeen. The application version is normalised once and fills
 * both version fields.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record AddIssue(@NotNull IssueId issueId,
                       @NotNull @Valid IssueDetails issueDetails,
                       @NotNull Instant lastSeen,
                       String applicationVersion) implements IssueCommand {

    /**
     * Leaves applicationVersion null, so the created issue has no version.
     */
    public AddIssue(IssueId issueId, IssueDetails issueDetails, Instant lastSeen) {
        this(issueId, issueDetails, lastSeen, null);
    }

    @AssertLegal
    void assertNew(@Nullable Issue issue) {
        // Any existing aggregate, whatever its status, makes the command illegal.
        if (issue != null) {
            throw new IllegalCommandException("Issue already exists");
        }
    }

    @Apply
    Issue create() {
        var normalizedVersion = normalizeVersion(applicationVersion);
        return Issue.builder()
                .issueId(issueId)
                .count(1)
                .status(IssueStatus.OPEN)
                .details(issueDetails)
                .firstSeen(lastSeen)
                .lastSeen(lastSeen)
                .firstApplicationVersion(normalizedVersion)
                .applicationVersion(normalizedVersion)
                .build();
    }

    /**
     * Example: "  1.2 " becomes "1.2"; a blank string such as "   " and null both become null.
     */
    private static String normalizeVersion(String version) {
        return version == null || version.isBlank() ? null : version.strip();
    }
}
