// Stand-in for the platform SDK: one in-memory namespace of the platform: message logs, positions, documents, aggregates, schedules.
package io.norveto.sdk.configuration.client;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.repository.AggregateRepository;
import io.norveto.sdk.persisting.search.DefaultDocumentStore;
import io.norveto.sdk.tracking.client.MessageLog;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalClient implements Client {
    private final String namespace;
    private final Norveto norveto;
    private final Map<String, LocalClient> namespaces;
    private final Map<String, MessageLog> logs = new ConcurrentHashMap<>();
    private final Map<String, Schedule> schedules = new ConcurrentHashMap<>();
    private final DefaultDocumentStore documentStore;
    private final AggregateRepository aggregateRepository;

    /** A pending schedule: the serialized command and its deadline. */
    public record Schedule(String scheduleId, SerializedMessage message, Instant deadline) {
    }

    public LocalClient(String namespace, Norveto norveto) {
        this(namespace, norveto, new ConcurrentHashMap<>());
    }

    private LocalClient(String namespace, Norveto norveto, Map<String, LocalClient> namespaces) {
        this.namespace = namespace;
        this.norveto = norveto;
        this.namespaces = namespaces;
        namespaces.put(namespace, this);
        this.documentStore = new DefaultDocumentStore(namespace, ns -> forNamespace(ns).getDocumentStore(),
                                                      this::onIndexed);
        this.aggregateRepository = new AggregateRepository(documentStore, this::publishEvent);
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public LocalClient forNamespace(String namespace) {
        // Not computeIfAbsent: the constructor registers itself in the same map.
        synchronized (namespaces) {
            LocalClient client = namespaces.get(namespace);
            return client != null ? client : new LocalClient(namespace, norveto, namespaces);
        }
    }

    @Override
    public MessageLog getTrackingClient(MessageType messageType, String topic) {
        return getLog(messageType, topic);
    }

    public MessageLog getLog(MessageType messageType, String topic) {
        String logTopic = messageType == MessageType.CUSTOM || messageType == MessageType.DOCUMENT ? topic : null;
        return logs.computeIfAbsent(messageType + (logTopic == null ? "" : "/" + logTopic),
                                    key -> new MessageLog(namespace, messageType, logTopic));
    }

    public SerializedMessage append(MessageType messageType, String topic, SerializedMessage message) {
        return getLog(messageType, topic).append(message);
    }

    public DefaultDocumentStore getDocumentStore() {
        return documentStore;
    }

    public AggregateRepository getAggregateRepository() {
        return aggregateRepository;
    }

    /* Schedules */

    /** Adds the schedule, replacing a pending one with the same id. */
    public void schedule(Schedule schedule) {
        schedules.put(schedule.scheduleId(), schedule);
    }

    public void cancelSchedule(String scheduleId) {
        schedules.remove(scheduleId);
    }

    public List<Schedule> getSchedules() {
        return List.copyOf(schedules.values());
    }

    /** Removes and returns the schedules whose deadline is not after now, earliest first. */
    public List<Schedule> removeDueSchedules(Instant now) {
        return schedules.values().stream().filter(s -> !s.deadline().isAfter(now))
                .sorted(Comparator.comparing(Schedule::deadline))
                .filter(s -> schedules.remove(s.scheduleId(), s)).toList();
    }

    /* What the platform appends on behalf of documents and aggregates */

    private void onIndexed(SerializedDocument document) {
        Metadata metadata = Metadata.of("$documentId", document.getId(), "$collection", document.getCollection());
        append(MessageType.DOCUMENT, document.getCollection(), norveto.createDataMessage(document.getDocument(), metadata));
    }

    private void publishEvent(Object payload, Metadata metadata) {
        append(MessageType.EVENT, null, norveto.createMessage(payload, metadata));
    }
}
