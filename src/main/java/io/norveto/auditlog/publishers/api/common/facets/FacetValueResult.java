/*
 * One facet value paired with the count reported for it.
 */
package io.norveto.auditlog.publishers.api.common.facets;

public record FacetValueResult(String value, Integer count) {
}
