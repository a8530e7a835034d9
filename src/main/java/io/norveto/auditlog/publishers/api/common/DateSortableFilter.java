/*
 * Range filter over Instant values at a search path, which it adds to a Search as one combined
 * constraint built from its min and maxExclusive bounds.
 */
package io.norveto.auditlog.publishers.api.common;

import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.constraints.AllConstraint;
import io.norveto.common.api.search.constraints.BetweenConstraint;
import io.norveto.sdk.persisting.search.Search;

import java.time.Instant;

import lombok.Value;

@Value
public class DateSortableFilter implements SortableFilter<Instant> {

    Instant min;
    Instant maxExclusive;
    String path;

    @Override
    public String getType() {
        // Reports "Instant", a type name that SortableFilter maps back to this class.
        return Instant.class.getSimpleName();
    }

    @Override
    public Search apply(Search search) {
        return search.constraint(asConstraint());
    }

    @Override
    public Constraint asConstraint() {
        // Each bound becomes its own one-sided between constraint, joined with all so both must
        // hold.
        return AllConstraint.all(
                BetweenConstraint.between(min, null, path),
                BetweenConstraint.between(null, maxExclusive, path)
        );
    }
}
