/*
 * Describes one reported error or warning and decides whether two reports belong to the same
 * issue. Two details can match only when their context fields are equal. Their chosen messages are
 * then scored with a GetStringSimilarity query. If the score is too low and both have a non-blank
 * template, each template is prefixed to its message and the pair is scored again.
 */
package io.norveto.auditlog.issues.api.model;

import io.norveto.auditlog.issues.api.GetStringSimilarity;
import io.norveto.common.search.Facet;
import io.norveto.sdk.Norveto;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Builder;

@Builder(toBuilder = true)
public record IssueDetails(@Facet String error,
                           String errorMessage,
                           @Facet IssueLevel level,
                           String message,
                           @Facet String loggerName,
                           String triggerType,
                           String trigger,
                           String stackTrace,
                           @Facet String applicationId,
                           @Facet String application,
                           String messageTemplate) {
    private static final double SIMILARITY_THRESHOLD = 0.5;

    public boolean isSimilar(IssueDetails other) {
        if (other == null || !context().equals(other.context())) {
            return false;
        }
        double similarity = Norveto.queryAndWait(
                new GetStringSimilarity(messageForComparison(), other.messageForComparison()));
        // The score must be strictly above 0.5. A score of exactly 0.5 falls through to the
        // template check.
        if (similarity > SIMILARITY_THRESHOLD) {
            return true;
        }
        if (messageTemplate == null || messageTemplate.isBlank()
                || other.messageTemplate == null || other.messageTemplate.isBlank()) {
            return false;
        }
        double templateAwareSimilarity = Norveto.queryAndWait(
                new GetStringSimilarity(
                        messageTemplate + "\n" + messageForComparison(),
                        other.messageTemplate + "\n" + other.messageForComparison()));
        return templateAwareSimilarity > SIMILARITY_THRESHOLD;
    }

    private List<?> context() {
        // Arrays.asList accepts nulls and compares element by element, so a null field matches
        // only a null field.
        return Arrays.asList(applicationId, application, level, error, triggerType, loggerName);
    }

    private String messageForComparison() {
        // Takes the first non-blank of errorMessage, message, stackTrace and error. If all are
        // blank, it yields "Unknown issue", so two empty detail sets compare as identical text.
        return Stream.of(errorMessage, message, stackTrace, error)
                .filter(Objects::nonNull)
                .filter(s -> !s.isBlank())
                .findFirst()
                .orElse("Unknown issue");
    }
}
