// Stand-in for the platform SDK: switches applied before the Norveto instance is built.
package io.norveto.sdk.configuration;

import io.norveto.sdk.Norveto;

import lombok.Getter;

@Getter
public class NorvetoBuilder {
    private boolean errorReporting = true;
    private boolean automaticAggregateCaching = true;
    private boolean scheduledCommandHandler = true;
    private boolean trackingMetrics = true;

    /** No ERROR messages are published for failed handlers. */
    public NorvetoBuilder disableErrorReporting() {
        errorReporting = false;
        return this;
    }

    /** Aggregates are always loaded from the store (the stand-in keeps no aggregate cache either way). */
    public NorvetoBuilder disableAutomaticAggregateCaching() {
        automaticAggregateCaching = false;
        return this;
    }

    /** Due schedules still become SCHEDULE messages, but are no longer turned into the scheduled command. */
    public NorvetoBuilder disableScheduledCommandHandler() {
        scheduledCommandHandler = false;
        return this;
    }

    /** No ProcessBatchEvent or HandleMessageEvent metrics for this application's trackers. */
    public NorvetoBuilder disableTrackingMetrics() {
        trackingMetrics = false;
        return this;
    }

    public Norveto build() {
        return new Norveto(this);
    }
}
