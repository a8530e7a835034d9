/*
 * Command handler that starts and stops ingestion trackers, keyed by the functional id of their
 * tracking configuration. On start it cancels any tracker registered under that id. If the
 * configuration is enabled and ingestion is allowed for its message type, it starts a
 * DefaultTracker whose batches go to a publisher; otherwise it returns the configuration marked
 * disabled. Active registrations live in a static concurrent map, which stop and the shutdown hook
 * drain.
 */
package io.norveto.auditlog.runtime;

import io.norveto.auditlog.Auditlog;
import io.norveto.auditlog.issues.IssuePublisher;
import io.norveto.auditlog.publishers.Client;
import io.norveto.auditlog.publishers.DefaultPublisher;
import io.norveto.auditlog.publishers.MessageMapper;
import io.norveto.auditlog.publishers.Publisher;
import io.norveto.auditlog.publishers.configuration.StartTracking;
import io.norveto.auditlog.publishers.configuration.StopTracking;
import io.norveto.auditlog.publishers.configuration.TrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfigurationBuilder;
import io.norveto.common.MessageType;
import io.norveto.common.Registration;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.ConsumerConfiguration;
import io.norveto.sdk.tracking.client.DefaultTracker;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.tracking.handling.LocalHandler;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@LocalHandler
@Slf4j
public class AuditlogRuntimeManager {
    /**
     * Static, so every instance of this class shares one registry. At most one registration is
     * held per functional id.
     */
    private static final ConcurrentMap<String, Registration> ingestionTrackers = new ConcurrentHashMap<>();

    private final Client client;
    /**
     * Guards registration of the shutdown hook so that repeated starts add it only once.
     */
    private final AtomicBoolean shutdownHookAdded = new AtomicBoolean();

    public AuditlogRuntimeManager(Client client) {
        this.client = client;
    }

    @HandleCommand
    TrackingConfiguration start(StartTracking command) {
        TrackingConfiguration config = command.configuration();

        // Stop the existing tracker if any
        Registration previous = ingestionTrackers.remove(config.id().getFunctionalId());
        if (previous != null) {
            previous.cancel();
        }

        // Start the new tracker only when ingestion is enabled
        if (config.enabled() && TrackingConfigurationBuilder.isIngestEnabled(config.messageType())) {
            // Called before the tracker starts, because the tracker's batches are published
            // through this client.
            client.waitForReady();
            // Start the tracker
            Registration current = startTracking(config);
            ingestionTrackers.put(config.id().getFunctionalId(), current);
            // Added once, at the first start.
            if (shutdownHookAdded.compareAndSet(false, true)) {
                Norveto.get().beforeShutdown(this::cancelAllTrackers);
            }
            return config;
        }

        log.info("Ingestion disabled for tracker {}", config.id());
        // Returns a copy with the enabled flag set to false, so the caller learns that no tracker
        // runs for this configuration.
        return new TrackingConfiguration(config.id(), config.messageType(), config.topic(), config.indexRange(),
                config.backfill(), false, config.consumerName(), config.fetchSize(),
                config.targetNamespace());
    }

    @HandleCommand
    void stop(StopTracking command) {
        // Stopping an id that has no tracker does nothing and logs nothing.
        Registration previous = ingestionTrackers.remove(command.trackingConfigurationId().getFunctionalId());
        if (previous != null) {
            previous.cancel();
            log.info("Stopped tracker {}", command.trackingConfigurationId());
        }
    }

    /**
     * Runs as the shutdown hook and cancels every registered tracker before emptying the registry.
     */
    void cancelAllTrackers() {
        ingestionTrackers.values().forEach(Registration::cancel);
        ingestionTrackers.clear();
    }

    private Registration startTracking(TrackingConfiguration config) {
        Publisher ingest = new DefaultPublisher(client, new MessageMapper(config.messageType(), config.topic()),
                Auditlog.ERROR_HANDLER);
        // Errors and warnings also become occurrences of issues.
        Publisher publisher = config.messageType() == MessageType.ERROR ? new IssuePublisher(ingest) : ingest;
        Norveto norveto = Norveto.get();
        // The configured max index is passed as the exclusive upper bound of the consumer.
        ConsumerConfiguration consumerConfiguration = ConsumerConfiguration.builder()
                .minIndex(config.indexRange().getMinIndex()).maxIndexExclusive(config.indexRange().getMaxIndex())
                .name(config.consumerName()).maxFetchSize(config.fetchSize()).namespace(config.targetNamespace()).build();

        log.info("Starting tracker {} as consumer {} in namespace {}, for message type {}{} with minIndex {} and maxIndex {} - fetchSize {}",
                config.id(), config.consumerName(), config.targetNamespace(), config.messageType(),
                (config.topic() == null || config.topic().isEmpty()) ? "" : "(" + config.topic() + ")",
                Objects.requireNonNullElse(config.indexRange().getMinIndex(), "<none>"),
                Objects.requireNonNullElse(config.indexRange().getMaxIndex(), "<none>"), config.fetchSize());
        // Before each batch is published, every message gets a sourceNamespace metadata entry set
        // to the target namespace of the configuration.
        return DefaultTracker.start(
                batch -> publisher.publish(batch.stream().map(
                        message -> message.withMetadata(message.getMetadata().with("sourceNamespace", config.targetNamespace()))).toList()),
                config.messageType(), config.topic(), consumerConfiguration, norveto);
    }
}
