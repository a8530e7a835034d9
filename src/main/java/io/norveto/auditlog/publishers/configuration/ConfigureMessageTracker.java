/*
 * Admin-only command that creates or overwrites one tracking configuration aggregate. The handler
 * loads the aggregate by id and passes this command through assertAndApply, which covers the topic
 * check and the apply method, then returns the resulting configuration. The from method turns a
 * built configuration back into this command, so built configurations can go through the same
 * validated handler.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.auditlog.AuditlogErrors;
import io.norveto.auditlog.authentication.RequiresRole;
import io.norveto.auditlog.authentication.Role;
import io.norveto.common.MessageType;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.HandleCommand;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

@RequiresRole(Role.admin)
public record ConfigureMessageTracker(
        @NotNull TrackingConfigurationId id,
        @NotNull MessageType messageType,
        String topic,
        @NotNull IndexRange indexRange,
        boolean backfill,
        boolean enabled,
        @NotBlank String consumerName,
        @Positive int fetchSize,
        @NotBlank String targetNamespace) {

    @HandleCommand
    TrackingConfiguration handle() {
        // The value returned by get is the aggregate state after this command has been applied.
        return Norveto.loadAggregate(id).assertAndApply(this).get();
    }

    @AssertLegal
    void assertMandatoryCustomTopic() {
        // Only CUSTOM messages must carry a topic, and a null, empty or whitespace-only topic is
        // rejected for them; other types are accepted with any topic or none.
        if (messageType == MessageType.CUSTOM && (topic == null || topic.isBlank())) {
            throw AuditlogErrors.messageTypeRequiresTopic;
        }
    }

    @Apply
    TrackingConfiguration apply(@Nullable TrackingConfiguration current) {
        // The current state is ignored and every field is replaced with the command's values, so a
        // first configure and a later update produce the same state.
        return new TrackingConfiguration(id, messageType, topic, indexRange, backfill, enabled, consumerName,
                fetchSize, targetNamespace);
    }

    /**
     * Copies every field unchanged, so applying the result to any state gives back an equal
     * configuration.
     */
    public static ConfigureMessageTracker from(TrackingConfiguration configuration) {
        return new ConfigureMessageTracker(
                configuration.id(),
                configuration.messageType(),
                configuration.topic(),
                configuration.indexRange(),
                configuration.backfill(),
                configuration.enabled(),
                configuration.consumerName(),
                configuration.fetchSize(),
                configuration.targetNamespace());
    }
}
