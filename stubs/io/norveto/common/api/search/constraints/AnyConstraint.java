// Stand-in for the platform SDK: matches when at least one inner constraint matches.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import lombok.Value;

import java.util.Collection;
import java.util.List;

@Value
public class AnyConstraint implements Constraint {
    List<Constraint> any;

    public static AnyConstraint any(Constraint... constraints) {
        return new AnyConstraint(List.of(constraints));
    }

    public static AnyConstraint any(Collection<? extends Constraint> constraints) {
        return new AnyConstraint(List.copyOf(constraints));
    }

    @Override
    public boolean matches(JsonNode document) {
        return any.stream().anyMatch(c -> c.matches(document));
    }
}
