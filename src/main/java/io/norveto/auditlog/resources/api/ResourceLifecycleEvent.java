/*
 * Records a timestamped release or crash of an application, along with rollout, task and reason
 * fields.
 */
package io.norveto.auditlog.resources.api;

import java.time.Instant;

public record ResourceLifecycleEvent(Instant timestamp, Kind kind, String applicationId,
                                     String rolloutId, String taskId, String taskName,
                                     String reason) {
    public enum Kind { RELEASE, CRASH }
}
