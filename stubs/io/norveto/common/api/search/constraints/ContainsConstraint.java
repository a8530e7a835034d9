// Stand-in for the platform SDK: case-insensitive phrase match inside the values at the paths (all values if none).
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.DocumentPaths;
import lombok.Value;

import java.util.List;
import java.util.Locale;

@Value
public class ContainsConstraint implements Constraint {
    String phrase;
    boolean prefixSearch;
    boolean postfixSearch;
    List<String> paths;

    public static ContainsConstraint contains(String phrase, boolean prefixSearch, boolean postfixSearch,
                                              String... paths) {
        return new ContainsConstraint(phrase, prefixSearch, postfixSearch, List.of(paths));
    }

    @Override
    public boolean matches(JsonNode document) {
        String wanted = phrase == null ? "" : phrase.toLowerCase(Locale.ROOT);
        return DocumentPaths.texts(document, paths.toArray(String[]::new)).stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(value -> prefixSearch && postfixSearch ? value.contains(wanted)
                        : prefixSearch ? value.startsWith(wanted)
                        : postfixSearch ? value.endsWith(wanted)
                        : value.equals(wanted));
    }
}
