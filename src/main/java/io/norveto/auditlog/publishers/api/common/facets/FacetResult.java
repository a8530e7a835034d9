/*
 * Converts flat facet statistics into one map entry per facet name, each holding that facet's
 * value/count pairs.
 */
package io.norveto.auditlog.publishers.api.common.facets;

import io.norveto.common.api.search.FacetStats;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record FacetResult(Map<String, List<FacetValueResult>> facets) {

    /**
     * Groups stats by name, then maps each group to value/count pairs in encounter order. For
     * example, (type,A,3),(type,B,1),(source,x,2) becomes {type=[A:3,B:1], source=[x:2]}, and an
     * empty list gives an empty map.
     */
    public static FacetResult fromFacetStats(List<FacetStats> facets) {
        return new FacetResult(facets.stream().collect(Collectors.groupingBy(FacetStats::getName)).entrySet().stream()
                                       .map(e -> Map.entry(e.getKey(), e.getValue().stream().map(
                                               f -> new FacetValueResult(f.getValue(), f.getCount())).toList()))
                                       .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }
}
