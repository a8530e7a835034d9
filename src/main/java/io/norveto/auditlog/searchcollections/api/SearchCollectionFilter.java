/*
 * A field-value filter for search collection queries, which includes or excludes matches and can
 * be marked as a facet filter.
 */
package io.norveto.auditlog.searchcollections.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public record SearchCollectionFilter(@NotBlank String field, @NotNull Object value,
                                     boolean include, boolean facet) {
    public static final String DOCUMENT_ID_FIELD = "$id";

    public SearchCollectionFilter(String field, Object value, boolean include) {
        this(field, value, include, false);
    }

    /**
     * Filters on the special field "$id" target document ids and not document content.
     */
    public boolean isDocumentIdFilter() {
        return DOCUMENT_ID_FIELD.equals(field);
    }
}
