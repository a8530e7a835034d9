/*
 * Fallback subtype Jackson builds when messageType matches no registered name; it reports no
 * collection, returning null.
 */
package io.norveto.auditlog.publishers.api.documents;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class GenericLogDocument extends IndexedDocument {
    @JsonIgnore
    @Override
    public String getCollection() {
        return null;
    }
}
