/*
 * Numeric range filter on BigDecimal values at a search path, which it adds to a Search as a
 * constraint bounded by min and maxExclusive.
 */
package io.norveto.auditlog.publishers.api.common;

import io.norveto.common.api.search.Constraint;
import io.norveto.common.api.search.constraints.AllConstraint;
import io.norveto.common.api.search.constraints.BetweenConstraint;
import io.norveto.sdk.persisting.search.Search;

import java.math.BigDecimal;

import lombok.Value;

@Value
public class NumberSortableFilter implements SortableFilter<BigDecimal> {

    BigDecimal min;
    BigDecimal maxExclusive;
    String path;

    @Override
    public String getType() {
        // Reports "Number", not BigDecimal, matching the name SortableFilter maps to this class.
        return Number.class.getSimpleName();
    }

    @Override
    public Search apply(Search search) {
        return search.constraint(asConstraint());
    }

    @Override
    public Constraint asConstraint() {
        // Builds two one-sided between constraints, one per bound, and requires both through all.
        return AllConstraint.all(
                BetweenConstraint.between(min, null, path),
                BetweenConstraint.between(null, maxExclusive, path)
        );
    }
}
