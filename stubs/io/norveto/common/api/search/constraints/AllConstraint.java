// Stand-in for the platform SDK: matches when every inner constraint matches.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import lombok.Value;

import java.util.List;

@Value
public class AllConstraint implements Constraint {
    List<Constraint> all;

    public static AllConstraint all(Constraint... constraints) {
        return new AllConstraint(List.of(constraints));
    }

    @Override
    public boolean matches(JsonNode document) {
        return all.stream().allMatch(c -> c.matches(document));
    }
}
