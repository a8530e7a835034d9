// Stand-in for the platform SDK: what a tracker reads, from where, and under which consumer name.
package io.norveto.sdk.tracking;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ConsumerConfiguration {
    String name;
    /** Namespace whose log is read and where the position is stored; null means the application's own. */
    String namespace;
    /** First index for a consumer without a stored position. */
    Long minIndex;
    /** Messages at or past this index are never delivered. */
    Long maxIndexExclusive;
    @Builder.Default
    int maxFetchSize = 1024;
    boolean storePositionManually;
}
