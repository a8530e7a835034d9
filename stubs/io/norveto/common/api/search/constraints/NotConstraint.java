// Stand-in for the platform SDK: matches when the inner constraint does not.
package io.norveto.common.api.search.constraints;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.search.Constraint;
import lombok.Value;

@Value
public class NotConstraint implements Constraint {
    Constraint not;

    public static NotConstraint not(Constraint constraint) {
        return new NotConstraint(constraint);
    }

    @Override
    public boolean matches(JsonNode document) {
        return !not.matches(document);
    }
}
