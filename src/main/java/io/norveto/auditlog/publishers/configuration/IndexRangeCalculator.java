/*
 * Works out which message indexes a tracker should read. Backfill mode covers the type's retention
 * period ending at the transition time, so both bounds are set. Live mode starts at the transition
 * time and leaves the upper bound open.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.common.MessageType;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.tracking.IndexUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public class IndexRangeCalculator {

    public IndexRange calculateRange(MessageType messageType, boolean backfill, Instant transitionTime) {
        if (backfill) {
            return calculateBackfillRange(messageType, transitionTime);
        }
        return calculateLiveRange(transitionTime);
    }

    private IndexRange calculateBackfillRange(MessageType messageType, Instant transitionTime) {
        // Backfill needs a fixed end point, so a missing time fails instead of producing an open
        // range.
        if (transitionTime == null) {
            throw new IllegalArgumentException("transitionTime is required for backfill mode");
        }
        Duration retention = getRetentionPeriod(messageType);
        Long minIndex = IndexUtils.indexFromTimestamp(transitionTime.minus(retention));
        Long maxIndex = IndexUtils.indexFromTimestamp(transitionTime);
        return new IndexRange(minIndex, maxIndex);
    }

    private IndexRange calculateLiveRange(Instant transitionTime) {
        // Without a transition time both bounds are null, so the live range is fully open.
        Long minIndex = Optional.ofNullable(transitionTime).map(IndexUtils::indexFromTimestamp).orElse(null);
        return new IndexRange(minIndex, null);
    }

    private Duration getRetentionPeriod(MessageType messageType) {
        // The key is AUDITLOG_RETENTION_DAYS_ plus the enum name as written, e.g.
        // AUDITLOG_RETENTION_DAYS_CUSTOM; this lookup passes no default value.
        int days = ApplicationProperties.getIntegerProperty("AUDITLOG_RETENTION_DAYS_" + messageType.name());
        return Duration.ofDays(days);
    }
}
