/*
 * Records a repeat sighting of an existing issue: it raises the count, replaces the details, moves
 * lastSeen, and tracks the first and latest application versions. Before applying, the interceptor
 * may swap the command for a RegressIssue if a resolved issue is reported from another version.
 * Every version comparison and stored version goes through normalizeVersion, which turns blank
 * into null and strips other values.
 */
package io.norveto.auditlog.issues.api;

import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueStatus;
import io.norveto.sdk.modeling.EventPublication;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.InterceptApply;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record UpdateIssue(@NotNull IssueId issueId, @NotNull @Valid IssueDetails issueDetails, @NotNull Instant lastSeen,
                          String applicationVersion) implements IssueUpdate {
    public UpdateIssue(IssueId issueId, IssueDetails issueDetails, Instant lastSeen) {
        this(issueId, issueDetails, lastSeen, null);
    }

    @InterceptApply
    Object intercept(Issue issue) {
        if (issue.status() != IssueStatus.RESOLVED) {
            return this;
        }
        var resolvedVersion = normalizeVersion(issue.resolvedAtApplicationVersion());
        var incomingVersion = normalizeVersion(applicationVersion);
        // Say the issue was resolved at "2.0". An untagged report, or one tagged " 2.0 ", is
        // applied as an update, while "2.1" becomes a RegressIssue. If no resolved version was
        // stored, every report regresses.
        return resolvedVersion != null && (incomingVersion == null || resolvedVersion.equals(incomingVersion))
                ? this : new RegressIssue(issueId, issueDetails, lastSeen, incomingVersion);
    }

    @Apply(eventPublication = EventPublication.NEVER)
    Issue apply(Issue issue) {
        return issue.toBuilder().count(issue.count() + 1)
                .details(issueDetails)
                .lastSeen(lastSeen)
                .firstApplicationVersion(firstKnownVersion(
                        issue.firstApplicationVersion(), issue.applicationVersion(), applicationVersion))
                .applicationVersion(latestKnownVersion(issue.applicationVersion(), applicationVersion))
                .build();
    }

    private static String firstKnownVersion(String currentFirstVersion, String currentLatestVersion,
                                            String incomingVersion) {
        String firstVersion = normalizeVersion(currentFirstVersion);
        // An existing first version is kept. Otherwise the current latest version is used, then
        // the incoming one. For example, first null, latest "1.3" and incoming "1.4" give "1.3".
        if (firstVersion != null) {
            return firstVersion;
        }
        String latestVersion = normalizeVersion(currentLatestVersion);
        return latestVersion == null ? normalizeVersion(incomingVersion) : latestVersion;
    }

    private static String latestKnownVersion(String currentVersion, String incomingVersion) {
        String normalized = normalizeVersion(incomingVersion);
        // An untagged report keeps the stored version. A tagged one always replaces it, with no
        // check that it is newer.
        return normalized == null ? normalizeVersion(currentVersion) : normalized;
    }

    private static String normalizeVersion(String version) {
        return version == null || version.isBlank() ? null : version.strip();
    }
}
