/*
 * Parses a user search term into plain text with case-insensitive and exact-match flags, and picks
 * the document fields the term applies to. matches then tests a single field value against that
 * text.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;

import java.util.List;
import java.util.Locale;

public record SearchText(
        String text,
        boolean insensitive,
        boolean exact,
        List<String> fields
) {
    /**
     * These fields are searched by default; parse swaps in a short list of log fields when the log
     * facet is selected.
     */
    public static final List<String> MESSAGE_FIELDS = List.of(
            "payload", "ipAddress", "type", "simpleType", "message", "_msg", "messageId",
            "messageIndex", "requestId", "source", "target", "topic", "fzc.logCategory",
            "fzc.retentionTier", "fzc.traceOrigin", "metadata.$aggregateId", "metadata.$aggregateType",
            "metadata.$applicationId", "metadata.$applicationVersion", "metadata.$clientId",
            "metadata.$clientName", "metadata.$clientSdkVersion", "metadata.$consumer",
            "metadata.$correlationId", "metadata.$handler", "metadata.$invocation",
            "metadata.$msDelay", "metadata.$publicationDepth", "metadata.$requestTimeout",
            "metadata.$scheduleId", "metadata.$schedule_id", "metadata.$sequenceNumber",
            "metadata.$topic", "metadata.$trace.$branchId", "metadata.$traceId",
            "metadata.$tracker", "metadata.$trigger", "metadata.$triggerType",
            "metadata.$user", "metadata.batchId", "metadata.consumer", "metadata.error",
            "metadata.errorMessage", "metadata.headers", "metadata.httpStatus",
            "metadata.level", "metadata.loggerName", "metadata.message", "metadata.messageTemplate",
            "metadata.messageType", "metadata.method", "metadata.msDuration", "metadata.path",
            "metadata.request", "metadata.requestId", "metadata.requestReceivedTimestamp",
            "metadata.requestSentTimestamp", "metadata.responseTimestamp",
            "metadata.serverMsDuration", "metadata.sessionId", "metadata.stackTrace",
            "metadata.status", "metadata.statusCode", "metadata.topic", "metadata.traceElement",
            "metadata.url");

    /**
     * Example: (?i) "Foo \"bar\"" gives the insensitive, exact text Foo "bar", while *order* gives
     * order with both flags false. A null term gives empty text.
     */
    public static SearchText parse(String term, List<FacetFilter> facets) {
        String text = term == null ? "" : term.trim();
        boolean insensitive = text.startsWith("(?i)");
        if (insensitive) {
            text = text.substring(4).trim();
        } else if (text.startsWith("(?-i)")) {
            text = text.substring(5).trim();
        }
        // Both quotes are needed, so a lone quote character is not exact, while "" gives an exact
        // empty text.
        boolean exact = text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"");
        text = exact ? text.substring(1, text.length() - 1).replace("\\\"", "\"")
                : text.replace("*", "").trim();
        // Only an fzc.logCategory facet whose values contain application_logs narrows the fields.
        boolean logs = facets != null && facets.stream()
                .anyMatch(f -> "fzc.logCategory".equals(f.facetName()) && f.values() != null
                        && f.values().contains("application_logs"));
        return new SearchText(text, insensitive, exact,
                logs ? List.of("message", "logger", "taskId") : MESSAGE_FIELDS);
    }

    public boolean matches(Object value) {
        if (value == null) {
            return false;
        }
        String haystack = value.toString();
        String needle = text;
        if (insensitive) {
            haystack = haystack.toLowerCase(Locale.ROOT);
            needle = needle.toLowerCase(Locale.ROOT);
        }
        // An empty non-exact text matches every non-null value through contains. Locale.ROOT keeps
        // lowercasing independent of the default locale.
        return exact ? haystack.equals(needle) : haystack.contains(needle);
    }
}
