// Stand-in for the platform SDK: document counts in equal time buckets over a search's range.
package io.norveto.common.api.search;

import lombok.Value;

import java.time.Instant;
import java.util.List;

@Value
public class SearchHistogram {
    Instant since;
    Instant before;
    List<Long> counts;
}
