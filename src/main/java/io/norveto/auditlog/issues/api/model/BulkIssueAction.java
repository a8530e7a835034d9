/*
 * Lists the bulk actions and decides for each issue whether an action fits its current status, so
 * unsuitable issues can be told apart.
 */
package io.norveto.auditlog.issues.api.model;

public enum BulkIssueAction {
    RESOLVE,
    RESOLVE_IN_NEXT_VERSION,
    REOPEN,
    MUTE,
    UNMUTE;

    public boolean isApplicable(Issue issue) {
        IssueStatus status = issue.status();
        return switch (this) {
            case RESOLVE -> status != IssueStatus.RESOLVED;
            case RESOLVE_IN_NEXT_VERSION ->
                    status != IssueStatus.RESOLVED && issue.applicationVersion() != null && !issue.applicationVersion().isBlank();
            case REOPEN -> status == IssueStatus.RESOLVED;
            case MUTE -> status == IssueStatus.OPEN;
            case UNMUTE -> status == IssueStatus.MUTED;
        };
    }
}
