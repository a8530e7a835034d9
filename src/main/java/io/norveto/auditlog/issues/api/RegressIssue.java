/*
 * Moves a resolved issue back to open when it occurs again: assertResolved rejects any other
 * status, and apply counts the occurrence, replaces details and lastSeen, clears the resolved-at
 * version and carries application versions forward. The version helpers strip whitespace and treat
 * a blank value as unknown, so a missing incoming version never erases a known one.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * Records a new occurrence of a previously resolved issue.
 *
 * <p>The aggregate returns to {@link IssueStatus#OPEN}. Only resolved issues can regress.</p>
 *
 * @param issueId target issue id
 * @param issueDetails aggregate data extracted from the new log entry
 * @param lastSeen timestamp of the new log entry
 */
public record RegressIssue(
        @NotNull IssueId issueId,
        @NotNull @Valid IssueDetails issueDetails,
        @NotNull Instant lastSeen,
        String applicationVersion
) implements IssueUpdate {

    /**
     * Convenience form for entries without an application version; the null version then keeps the
     * issue's existing versions.
     */
    public RegressIssue(IssueId issueId, IssueDetails issueDetails, Instant lastSeen) {
        this(issueId, issueDetails, lastSeen, null);
    }

    @AssertLegal
    void assertResolved(Issue issue) {
        if (issue.status() != IssueStatus.RESOLVED) {
            throw new IllegalCommandException("Status needs to be resolved");
        }
    }

    @Apply
    Issue apply(Issue issue) {
        return issue.toBuilder()
                .count(issue.count() + 1)
                .details(issueDetails)
                .status(IssueStatus.OPEN)
                .lastSeen(lastSeen)
                .firstApplicationVersion(firstKnownVersion(
                        issue.firstApplicationVersion(), issue.applicationVersion(), applicationVersion))
                .applicationVersion(latestKnownVersion(issue.applicationVersion(), applicationVersion))
                .resolvedAtApplicationVersion(null)
                .build();
    }

    /**
     * Keeps the first version once it is set; if none is set, the issue's latest version is used,
     * and only if that is also unknown the incoming one. Example: first null, latest "1.2",
     * incoming "1.3" gives "1.2".
     */
    private static String firstKnownVersion(String currentFirstVersion, String currentLatestVersion,
                                            String incomingVersion) {
        var firstVersion = normalizeVersion(currentFirstVersion);
        if (firstVersion != null) {
            return firstVersion;
        }
        var latestVersion = normalizeVersion(currentLatestVersion);
        return latestVersion == null ? normalizeVersion(incomingVersion) : latestVersion;
    }

    /**
     * A non-blank incoming version wins; a null or blank one keeps the current version, e.g.
     * current " 2.0 " and incoming "" give "2.0".
     */
    private static String latestKnownVersion(String currentVersion, String incomingVersion) {
        var normalized = normalizeVersion(incomingVersion);
        return normalized == null ? normalizeVersion(currentVersion) : normalized;
    }

    private static String normalizeVersion(String version) {
        return version == null || version.isBlank() ? null : version.strip();
    }
}
