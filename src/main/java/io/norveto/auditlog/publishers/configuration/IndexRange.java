/*
 * Immutable pair of boxed message indexes; either bound may be null, and live ranges leave the
 * maximum unset.
 */
package io.norveto.auditlog.publishers.configuration;

import lombok.Value;

@Value
public class IndexRange {
    Long minIndex;
    Long maxIndex;
}
