package io.norveto.auditlog.publishers.api.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.norveto.common.api.search.Constraint;
import io.norveto.sdk.persisting.search.Search;

/**
 * The JSON "type" property picks the implementation: "instant" for date ranges and "number" for
 * numeric ranges. The names that getType reports, "Instant" and "Number", are accepted too.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = DateSortableFilter.class, name = "instant", names = "Instant"),
        @JsonSubTypes.Type(value = NumberSortableFilter.class, name = "number", names = "Number")
})
public interface SortableFilter<T> {

    T getMin();
    T getMaxExclusive();
    String getPath();
    String getType();
    Search apply(Search search);
    Constraint asConstraint();
}
