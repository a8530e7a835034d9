// Stand-in for the platform SDK: a search condition evaluated against a document's JSON.
package io.norveto.common.api.search;

import com.fasterxml.jackson.databind.JsonNode;

public interface Constraint {
    boolean matches(JsonNode document);
}
