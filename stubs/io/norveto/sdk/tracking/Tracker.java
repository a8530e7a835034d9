// Stand-in for the platform SDK: the tracker that runs on the current thread, if any.
package io.norveto.sdk.tracking;

import io.norveto.common.api.tracking.MessageBatch;
import io.norveto.sdk.tracking.client.DefaultTracker;

import java.util.Optional;

public interface Tracker {
    static Optional<Tracker> current() {
        return DefaultTracker.current();
    }

    /** The consumer name. */
    String getName();

    String getTrackerId();

    /** The batch being handled. */
    MessageBatch getMessageBatch();
}
