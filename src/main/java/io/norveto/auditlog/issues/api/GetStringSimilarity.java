package io.norveto.auditlog.issues.api;

import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.Request;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Scores two texts from 0 (nothing alike) to 1 (identical): one minus their Levenshtein distance
 * divided by the length of the longer text.
 */
public record GetStringSimilarity(String first, String second) implements Request<Double> {

    @HandleQuery
    Double handle() {
        int length = Math.max(first.length(), second.length());
        return length == 0 ? 1.0
                : 1.0 - (double) LevenshteinDistance.getDefaultInstance().apply(first, second) / length;
    }
}
