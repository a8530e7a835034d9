/*
 * Stored state of one tracker: which messages to read (type, optional topic, index range), how to
 * read them (backfill, enabled, consumer name, fetch size) and which namespace they target. It is
 * a searchable aggregate in the tracking_configurations collection, and events are published only
 * when an update modifies it.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.common.MessageType;
import io.norveto.sdk.modeling.Aggregate;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.EventPublication;

@Aggregate(searchable = true, collection = "tracking_configurations", eventPublication = EventPublication.IF_MODIFIED)
public record TrackingConfiguration(
        @EntityId TrackingConfigurationId id,
        MessageType messageType,
        String topic,
        IndexRange indexRange,
        boolean backfill,
        boolean enabled,
        String consumerName,
        int fetchSize,
        String targetNamespace) {

}
