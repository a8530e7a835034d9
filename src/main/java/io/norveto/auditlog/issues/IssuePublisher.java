/*
 * Wraps another Publisher. The whole batch goes to the delegate first. Then every message that
 * LocalIngestionPolicy admits is recorded as an issue occurrence. Recording reads the level and
 * details from the metadata and reuses the id of a similar stored issue, or makes a random one. It
 * then upserts the Issue by command and waits, and finally indexes an IssueEntry that carries the
 * occurrence count the upsert returned. Both the upsert and the indexing wait, so publish returns
 * only after each admitted message has been handled.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.issues.api.UpsertIssue;
import io.norveto.auditlog.issues.api.model.Issue;
import io.norveto.auditlog.issues.api.model.IssueDetails;
import io.norveto.auditlog.issues.api.model.IssueEntry;
import io.norveto.auditlog.issues.api.model.IssueId;
import io.norveto.auditlog.issues.api.model.IssueLevel;
import io.norveto.auditlog.issues.api.model.IssueMetadata;
import io.norveto.auditlog.publishers.LocalIngestionPolicy;
import io.norveto.auditlog.publishers.Publisher;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.sdk.Norveto;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

/**
 * Publishes a batch of ERROR messages to the log store, then turns each error or warning into an
 * occurrence of an issue: it joins the first stored issue with the same context that is similar,
 * else starts a new one, and indexes the occurrence as an IssueEntry.
 */
@AllArgsConstructor
public class IssuePublisher implements Publisher {
    /**
     * Receives every message of the batch, whether or not it later becomes an issue.
     */
    private final Publisher delegate;

    @Override
    public void publish(List<SerializedMessage> messages) {
        // Runs before any issue work, so an exception from the delegate stops issue recording for
        // the whole batch.
        delegate.publish(messages);
        messages.stream().filter(LocalIngestionPolicy::include).forEach(IssuePublisher::record);
    }

    static void record(SerializedMessage message) {
        Metadata metadata = message.getMetadata();
        // A null level means the message is neither an error nor a warning, so it produces neither
        // an upsert nor an entry.
        IssueLevel level = level(metadata.get("level"));
        if (level == null) {
            return;
        }
        IssueDetails details = IssueDetails.builder()
                .error(metadata.get("error"))
                .errorMessage(metadata.get("errorMessage"))
                .level(level)
                .message(metadata.get("message"))
                .loggerName(metadata.get("loggerName"))
                .triggerType(metadata.get("$triggerType"))
                .trigger(metadata.get("$trigger"))
                .stackTrace(metadata.get("stackTrace"))
                .applicationId(metadata.get("$applicationId"))
                .application(metadata.get("$clientName"))
                .messageTemplate(metadata.get("messageTemplate"))
                .build();
        // The same instant from the message's epoch millis is used for the upsert and for the
        // entry.
        Instant timestamp = Instant.ofEpochMilli(message.getTimestamp());
        // Looked up before the upsert, so the command either adds to the found issue or creates
        // the one with the new random id.
        IssueId issueId = findSimilarIssue(details);
        Issue issue = Norveto.sendCommandAndWait(
                new UpsertIssue(issueId, details, timestamp, metadata.get("$applicationVersion")));
        // The entry's id is the message id, and its last argument is the occurrence count of the
        // returned Issue.
        IssueStore.documents().prepareIndex(new IssueEntry(
                message.getMessageId(), issueId, details, IssueMetadata.builder()
                .messageId(message.getMessageId())
                .messageIndex(String.valueOf(message.getIndex()))
                .clientId(metadata.get("$clientId"))
                .traceId(metadata.get("$traceId"))
                .traceElement(metadata.get("traceElement"))
                .branchId(metadata.get("$trace.$branchId"))
                .correlationId(metadata.get("$correlationId"))
                .invocationId(metadata.get("$invocation"))
                .consumer(metadata.get("$consumer"))
                .applicationVersion(metadata.get("$applicationVersion"))
                .timestamp(timestamp)
                .build(), timestamp, issue.count())).indexAndWait();
    }

    /**
     * No level counts as an error and WARN as a warning; other levels raise no issue.
     */
    static IssueLevel level(String level) {
        // For example, " warn " is stripped and upper-cased to "WARN" and becomes WARNING, while
        // "info" reaches default and yields null.
        return switch (level == null ? "ERROR" : level.strip().toUpperCase()) {
            case "ERROR" -> IssueLevel.ERROR;
            case "WARN", "WARNING" -> IssueLevel.WARNING;
            default -> null;
        };
    }

    /**
     * Compares only with stored issues that share the context the similarity check requires.
     */
    static IssueId findSimilarIssue(IssueDetails details) {
        // The search narrows only by level; isSimilar then decides on the rest. The first match in
        // the search's order wins, and with no match a fresh UUID becomes the id.
        return IssueStore.documents().search(Issue.class)
                .match(details.level(), true, "details.level")
                .stream(Issue.class)
                .filter(issue -> details.isSimilar(issue.details()))
                .map(Issue::issueId)
                .findFirst().orElseGet(() -> new IssueId(UUID.randomUUID().toString()));
    }
}
