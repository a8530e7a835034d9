// Stand-in for the platform SDK: the application's runtime, running the platform in process (namespaces, logs, trackers, dispatch).
package io.norveto.sdk;

import io.norveto.common.MessageType;
import io.norveto.common.Registration;
import io.norveto.common.api.Data;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.exception.FunctionalException;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.NorvetoBuilder;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.configuration.client.LocalClient;
import io.norveto.sdk.modeling.Entity;
import io.norveto.sdk.modeling.Id;
import io.norveto.sdk.persisting.repository.AggregateRepository;
import io.norveto.sdk.persisting.search.DocumentStore;
import io.norveto.sdk.persisting.search.IndexOperation;
import io.norveto.sdk.persisting.search.Search;
import io.norveto.sdk.publishing.CommandGateway;
import io.norveto.sdk.publishing.correlation.CorrelationDataProvider;
import io.norveto.sdk.publishing.correlation.DefaultCorrelationDataProvider;
import io.norveto.sdk.publishing.routing.RoutingKey;
import io.norveto.sdk.tracking.Consumer;
import io.norveto.sdk.tracking.ConsumerConfiguration;
import io.norveto.sdk.tracking.TrackSelf;
import io.norveto.sdk.tracking.Tracker;
import io.norveto.sdk.tracking.client.DefaultTracker;
import io.norveto.sdk.tracking.handling.HandlerInspector;
import io.norveto.sdk.tracking.handling.HandlerMethod;
import io.norveto.sdk.tracking.handling.Request;
import io.norveto.sdk.tracking.handling.authentication.AbstractUserProvider;
import io.norveto.sdk.tracking.handling.authentication.RequiresAnyRole;
import io.norveto.sdk.tracking.handling.authentication.UnauthorizedException;
import io.norveto.sdk.tracking.handling.authentication.User;
import io.norveto.sdk.tracking.handling.validation.PayloadValidator;
import io.norveto.sdk.tracking.metrics.CompleteMessageEvent;
import io.norveto.sdk.tracking.metrics.HandleMessageEvent;
import io.norveto.sdk.tracking.metrics.ProcessBatchEvent;
import io.norveto.sdk.web.WebGateway;
import io.norveto.sdk.web.WebRequest;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * One instance per application (the last one built), which a thread can override with {@link #apply}. The default
 * namespace is the value of TARGET_NAMESPACE (default "public"); other namespaces are created on first use.
 * <p>
 * Commands and queries are appended to their log. Local handlers (@LocalHandler, and handlers on the payload's own
 * class unless it is @TrackSelf) run in the caller's thread; the others run on this application's COMMAND and QUERY
 * trackers. Either way the result is appended as a RESULT message and completes the caller's future.
 */
@Slf4j
public class Norveto {
    private static final CorrelationDataProvider correlation = DefaultCorrelationDataProvider.INSTANCE;
    private static final ThreadLocal<Norveto> bound = new ThreadLocal<>();
    private static final Map<Class<?>, Optional<AccessibleObject>> routingKeys = new ConcurrentHashMap<>();
    /** Requests that nobody answers fail after this many seconds. */
    private static final long REQUEST_TIMEOUT_SECONDS = 300;
    private static final long SCHEDULER_INTERVAL_MILLIS = 100;
    private static volatile Norveto applicationInstance;

    private final NorvetoBuilder settings;
    private final String applicationName;
    private final String applicationId;
    private final String clientId;
    private final LocalClient client;
    private final JacksonSerializer serializer = new JacksonSerializer();
    private final AbstractUserProvider userProvider = AbstractUserProvider.getInstance();
    private final List<Target> targets = new CopyOnWriteArrayList<>();
    private final Map<String, CompletableFuture<Object>> pendingRequests = new ConcurrentHashMap<>();
    private final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();
    private final Set<DefaultTracker> trackers = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requestCounter = new AtomicInteger();
    private final WebGateway webGateway;
    private final Thread scheduler;
    private volatile Clock clock = Clock.systemUTC();
    private volatile boolean closed;

    private record Target(Object instance, List<HandlerMethod> handlers) {
    }

    private record Invocation(Object target, HandlerMethod handler, String consumer, boolean local) {
    }

    /** Use {@link NorvetoBuilder#build()}. Builds, starts and becomes the application's instance. */
    public Norveto(NorvetoBuilder settings) {
        this.settings = settings;
        this.applicationName = ApplicationProperties.getProperty("NORVETO_APPLICATION_NAME", "application");
        this.applicationId = ApplicationProperties.getProperty("NORVETO_APPLICATION_ID", applicationName);
        this.clientId = applicationName + "-" + UUID.randomUUID().toString().substring(0, 8);
        this.client = new LocalClient(ApplicationProperties.getProperty("TARGET_NAMESPACE", "public"), this);
        this.webGateway = new WebGateway(this);
        this.scheduler = Thread.ofPlatform().daemon().name("norveto-scheduler").unstarted(this::runScheduler);
        applicationInstance = this;
        start();
    }

    private void start() {
        for (MessageType type : List.of(MessageType.COMMAND, MessageType.QUERY)) {
            String consumer = applicationName;
            DefaultTracker.start(batch -> handleTracked(batch, type, consumer), type, null,
                                 ConsumerConfiguration.builder().name(consumer).build(), this);
        }
        if (settings.isScheduledCommandHandler()) {
            DefaultTracker.start(this::sendScheduledCommands, MessageType.SCHEDULE, null,
                                 ConsumerConfiguration.builder().name(applicationName + "$scheduled-commands").build(),
                                 this);
        }
        scheduler.start();
        log.info("Norveto started for application {} in namespace {}", applicationName, client.getNamespace());
    }

    /* Instance access */

    /** The instance bound to this thread, else the application's instance. */
    public static Norveto get() {
        Norveto norveto = bound.get();
        if (norveto == null) {
            norveto = applicationInstance;
        }
        if (norveto == null) {
            throw new IllegalStateException("Norveto has not been built yet");
        }
        return norveto;
    }

    private static Optional<Norveto> getOptionally() {
        return Optional.ofNullable(bound.get()).or(() -> Optional.ofNullable(applicationInstance));
    }

    /** Runs the function with this instance bound to the calling thread. */
    public <T> T apply(Function<Norveto, T> function) {
        Norveto previous = bound.get();
        bound.set(this);
        try {
            return function.apply(this);
        } finally {
            if (previous == null) {
                bound.remove();
            } else {
                bound.set(previous);
            }
        }
    }

    public Client client() {
        return client;
    }

    public LocalClient localClient() {
        return client;
    }

    public CommandGateway commandGateway() {
        return new CommandGateway() {
            @Override
            public <R> CompletableFuture<R> send(Message message) {
                return dispatch(MessageType.COMMAND, message, null);
            }

            @Override
            public <R> CompletableFuture<R> send(Object payload) {
                return dispatch(MessageType.COMMAND, payload, null);
            }
        };
    }

    public DocumentStore documentStore() {
        return client.getDocumentStore();
    }

    public AggregateRepository aggregateRepository() {
        return client.getAggregateRepository();
    }

    public JacksonSerializer serializer() {
        return serializer;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Clock getClock() {
        return clock;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    public NorvetoBuilder getSettings() {
        return settings;
    }

    /* Statics used by handlers */

    public static <R> CompletableFuture<R> sendCommand(Object payload) {
        return get().dispatch(MessageType.COMMAND, payload, null);
    }

    public static <R> CompletableFuture<R> sendCommand(Object payload, Metadata metadata) {
        return get().dispatch(MessageType.COMMAND, payload, metadata);
    }

    public static <R> R sendCommandAndWait(Object payload) {
        return await(sendCommand(payload));
    }

    public static <R> R sendCommandAndWait(Object payload, Metadata metadata) {
        return await(sendCommand(payload, metadata));
    }

    public static <R> CompletableFuture<R> query(Request<R> query) {
        return get().dispatch(MessageType.QUERY, query, null);
    }

    public static <R> CompletableFuture<R> query(Request<R> query, Metadata metadata) {
        return get().dispatch(MessageType.QUERY, query, metadata);
    }

    public static <R> R queryAndWait(Request<R> query) {
        return await(query(query));
    }

    public static <R> R queryAndWait(Request<R> query, Metadata metadata) {
        return await(query(query, metadata));
    }

    /** The Norveto clock's time; the system clock while no instance exists. */
    public static Instant currentTime() {
        return getOptionally().map(n -> n.clock.instant()).orElseGet(Instant::now);
    }

    /** Schedules the command for the deadline; a pending schedule with the same id is replaced. */
    public static void scheduleCommand(Object command, String scheduleId, Instant deadline) {
        Norveto norveto = get();
        Message message = command instanceof Message m ? m : new Message(command);
        SerializedMessage serialized = norveto.createMessage(message.getPayload(), message.getMetadata()
                .with("$scheduleId", scheduleId, "$deadline", deadline.toString()), message.getMessageId());
        norveto.client.schedule(new LocalClient.Schedule(scheduleId, serialized, deadline));
    }

    /** Removes the pending schedule; nothing happens when there is none. */
    public static void cancelSchedule(String scheduleId) {
        get().client.cancelSchedule(scheduleId);
    }

    public static <T> Entity<T> loadAggregate(Id<T> id) {
        return get().aggregateRepository().load(id);
    }

    public static <T> Search<T> search(Class<T> type) {
        return get().documentStore().search(type);
    }

    public static Search<?> search(String collection) {
        return get().documentStore().search(collection);
    }

    public static <T> Optional<T> getDocument(Object id, String collection, Class<T> type) {
        return get().documentStore().getDocument(id, collection, type);
    }

    public static IndexOperation prepareIndex(Object value) {
        return get().documentStore().prepareIndex(value);
    }

    private static <R> R await(CompletableFuture<R> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = unwrap(e);
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new CompletionException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a result", e);
        }
    }

    public static Throwable unwrap(Throwable error) {
        Throwable result = error;
        while ((result instanceof CompletionException || result instanceof ExecutionException
                || result instanceof InvocationTargetException) && result.getCause() != null) {
            result = result.getCause();
        }
        return result;
    }

    /* Registration and lifecycle */

    public Registration registerHandlers(Object... handlers) {
        return registerHandlers(Arrays.asList(handlers));
    }

    public Registration registerHandlers(List<?> handlers) {
        List<Registration> registrations = handlers.stream().map(h -> register(h, h.getClass())).toList();
        return () -> registrations.forEach(Registration::cancel);
    }

    /**
     * Registers the handlers of the object: web handlers become routes of the web gateway; handlers of a @Consumer
     * class get that consumer's own trackers; the others are handled locally (@LocalHandler) or by this
     * application's trackers.
     */
    public Registration register(Object target, Class<?> type) {
        List<HandlerMethod> handlers = HandlerInspector.getHandlers(type);
        List<HandlerMethod> web = handlers.stream().filter(h -> h.getMessageType() == MessageType.WEBREQUEST).toList();
        List<HandlerMethod> others = handlers.stream().filter(h -> h.getMessageType() != MessageType.WEBREQUEST).toList();
        List<Registration> registrations = new ArrayList<>();
        if (!web.isEmpty()) {
            registrations.add(webGateway.addRoutes(target, type, web));
        }
        if (!others.isEmpty()) {
            Consumer consumer = HandlerInspector.findTypeAnnotation(type, Consumer.class).orElse(null);
            if (consumer != null) {
                registrations.add(startConsumer(target, consumer, others));
            } else {
                Target registered = new Target(target, others);
                targets.add(registered);
                registrations.add(() -> targets.remove(registered));
            }
        }
        return () -> registrations.forEach(Registration::cancel);
    }

    /** One tracker per log that the consumer's handlers read (METRICS, or DOCUMENT of a collection, ...). */
    private Registration startConsumer(Object target, Consumer consumer, List<HandlerMethod> handlers) {
        Map<String, List<HandlerMethod>> byLog = new LinkedHashMap<>();
        handlers.forEach(h -> byLog.computeIfAbsent(h.getMessageType() + "/" + h.getTopic(), k -> new ArrayList<>()).add(h));
        List<Registration> registrations = new ArrayList<>();
        for (List<HandlerMethod> logHandlers : byLog.values()) {
            MessageType type = logHandlers.getFirst().getMessageType();
            String topic = logHandlers.getFirst().getTopic();
            ConsumerConfiguration configuration = ConsumerConfiguration.builder().name(consumer.name())
                    .namespace(consumer.namespace().isBlank() ? null : consumer.namespace())
                    .maxFetchSize(consumer.maxFetchSize()).storePositionManually(consumer.storePositionManually())
                    .build();
            registrations.add(DefaultTracker.start(batch -> batch.forEach(message -> {
                DeserializingMessage deserializing = new DeserializingMessage(
                        message, type, topic, () -> serializer.deserialize(message.getData()));
                mostSpecific(logHandlers, deserializing.getPayloadClass(), null).ifPresent(
                        handler -> invoke(target, handler, deserializing, consumer.name(), false));
            }), type, topic, configuration, this));
            log.info("Consumer {} tracks {}{}", consumer.name(), type, topic == null ? "" : " topic " + topic);
        }
        return () -> registrations.forEach(Registration::cancel);
    }

    public void startWebGateway() {
        webGateway.start(ApplicationProperties.getIntegerProperty("NORVETO_WEB_PORT", 8080));
    }

    public int getWebPort() {
        return webGateway.getPort();
    }

    /** Adds a task that runs when Norveto closes, before its trackers and web gateway stop. */
    public Registration beforeShutdown(Runnable task) {
        shutdownHooks.add(task);
        return () -> shutdownHooks.remove(task);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Runnable hook : shutdownHooks) {
            try {
                hook.run();
            } catch (Throwable e) {
                log.warn("Shutdown hook failed", e);
            }
        }
        webGateway.stop();
        scheduler.interrupt();
        List.copyOf(trackers).forEach(DefaultTracker::cancel);
        pendingRequests.values().forEach(f -> f.completeExceptionally(new IllegalStateException("Norveto closed")));
        if (applicationInstance == this) {
            applicationInstance = null;
        }
        log.info("Norveto closed for application {}", applicationName);
    }

    public void addTracker(DefaultTracker tracker) {
        trackers.add(tracker);
    }

    public void removeTracker(DefaultTracker tracker) {
        trackers.remove(tracker);
    }

    /* Sending */

    @SuppressWarnings("unchecked")
    private <R> CompletableFuture<R> dispatch(MessageType type, Object payloadOrMessage, Metadata metadata) {
        Message message = payloadOrMessage instanceof Message m ? m
                : new Message(payloadOrMessage, metadata == null ? Metadata.empty() : metadata);
        if (metadata != null && payloadOrMessage instanceof Message) {
            Map<String, String> merged = new LinkedHashMap<>(message.getMetadata().getEntries());
            merged.putAll(metadata.getEntries());
            message = message.withMetadata(Metadata.of(merged));
        }
        Object payload = message.getPayload();
        if (payload == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Cannot send a message without payload"));
        }
        SerializedMessage serialized;
        try {
            serialized = createMessage(payload, message.getMetadata(), message.getMessageId())
                    .withRequestId(requestCounter.incrementAndGet());
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        String messageId = serialized.getMessageId();
        CompletableFuture<Object> pending = new CompletableFuture<>();
        pendingRequests.put(messageId, pending);
        pending.whenComplete((r, e) -> pendingRequests.remove(messageId, pending));
        serialized = client.append(type, null, serialized);
        DeserializingMessage deserializing = DeserializingMessage.of(serialized, type, null, payload);
        List<Invocation> local = findHandlers(deserializing, payload.getClass(), true);
        if (!local.isEmpty()) {
            handle(local, deserializing);
        }
        return (CompletableFuture<R>) pending.orTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /** A message sent by this application, with correlation data and the current user added to its metadata. */
    public SerializedMessage createMessage(Object payload, Metadata metadata) {
        return createMessage(payload, metadata, null);
    }

    private SerializedMessage createMessage(Object payload, Metadata metadata, String messageId) {
        return createDataMessage(serializer.serialize(payload), metadata).toBuilder()
                .messageId(messageId == null ? UUID.randomUUID().toString() : messageId)
                .segment(routingSegment(payload)).build();
    }

    public SerializedMessage createDataMessage(Data<byte[]> data, Metadata metadata) {
        return SerializedMessage.builder().messageId(UUID.randomUUID().toString()).data(data)
                .metadata(addCorrelationData(metadata == null ? Metadata.empty() : metadata))
                .source(clientId).timestamp(currentTime().toEpochMilli()).build();
    }

    private Metadata addCorrelationData(Metadata metadata) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(correlation.getApplicationIdKey(), applicationId);
        values.put(correlation.getClientNameKey(), applicationName);
        values.put(correlation.getClientIdKey(), clientId);
        DeserializingMessage current = DeserializingMessage.getCurrent();
        if (current != null) {
            values.put(correlation.getCorrelationIdKey(), current.getMetadata()
                    .getOptionally(correlation.getCorrelationIdKey()).orElse(current.getMessageId()));
            values.put(correlation.getTriggerKey(), payloadType(current));
            values.put(correlation.getTriggerTypeKey(), current.getMessageType().name());
        }
        Tracker.current().ifPresent(tracker -> {
            values.put(correlation.getConsumerKey(), tracker.getName());
            values.put(correlation.getTrackerKey(), tracker.getTrackerId());
        });
        if (userProvider != null && !metadata.containsKey(AbstractUserProvider.USER_KEY)) {
            User user = current != null ? currentUser(current) : userProvider.getSystemUser();
            if (user != null) {
                values.put(AbstractUserProvider.USER_KEY, JsonUtils.asJson(user));
            }
        }
        Metadata result = metadata;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null && !result.containsKey(entry.getKey())) {
                result = result.with(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** The segment picked by the payload's @RoutingKey member, else none. */
    private static Integer routingSegment(Object payload) {
        if (payload == null) {
            return null;
        }
        Optional<AccessibleObject> member = routingKeys.computeIfAbsent(payload.getClass(), type -> {
            for (Class<?> c : HandlerInspector.hierarchy(type)) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(RoutingKey.class) && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        return Optional.of(method);
                    }
                }
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(RoutingKey.class)) {
                        field.setAccessible(true);
                        return Optional.of(field);
                    }
                }
            }
            return Optional.empty();
        });
        try {
            Object key = member.isEmpty() ? null : member.get() instanceof Method method ? method.invoke(payload)
                    : ((Field) member.get()).get(payload);
            return key == null ? null : Math.floorMod(key.toString().hashCode(), DefaultTracker.SEGMENT[1]);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /* Handling */

    /** Handles a batch read by this application's COMMAND or QUERY tracker. */
    private void handleTracked(List<SerializedMessage> batch, MessageType type, String consumer) {
        for (SerializedMessage message : batch) {
            DeserializingMessage deserializing = new DeserializingMessage(
                    message, type, null, () -> serializer.deserialize(message.getData()));
            Class<?> payloadClass = deserializing.getPayloadClass();
            if (payloadClass == null) {
                continue;
            }
            List<Invocation> invocations = findHandlers(deserializing, payloadClass, false).stream()
                    .map(i -> new Invocation(i.target(), i.handler(), consumer, false)).toList();
            if (!invocations.isEmpty()) {
                handle(invocations, deserializing);
            }
        }
    }

    /** Local or tracked handlers for a command or query: registered ones, then those on the payload's own class. */
    private List<Invocation> findHandlers(DeserializingMessage message, Class<?> payloadClass, boolean local) {
        List<Invocation> result = new ArrayList<>();
        String consumer = applicationName + "$local";
        for (Target target : targets) {
            List<HandlerMethod> candidates = target.handlers().stream().filter(h -> h.isLocal() == local).toList();
            mostSpecific(candidates, payloadClass, message.getMessageType()).ifPresent(
                    h -> result.add(new Invocation(target.instance(), h, consumer, local)));
        }
        boolean trackSelf = HandlerInspector.findTypeAnnotation(payloadClass, TrackSelf.class).isPresent();
        if (trackSelf != local) {
            HandlerInspector.getHandlers(payloadClass).stream()
                    .filter(h -> h.getMessageType() == message.getMessageType()).findFirst()
                    .ifPresent(h -> result.add(new Invocation(null, h, consumer, local)));
        }
        return result;
    }

    private static Optional<HandlerMethod> mostSpecific(List<HandlerMethod> handlers, Class<?> payloadClass,
                                                        MessageType type) {
        return handlers.stream().filter(h -> type == null || h.getMessageType() == type)
                .filter(h -> h.canHandle(payloadClass))
                .reduce((a, b) -> a.getPayloadType().isAssignableFrom(b.getPayloadType()) ? b : a);
    }

    /** Runs the handlers; the first one's result answers the request (RESULT message and the caller's future). */
    private void handle(List<Invocation> invocations, DeserializingMessage message) {
        CompletableFuture<Object> result = null;
        for (Invocation invocation : invocations) {
            Object target = invocation.target() == null ? message.getPayload() : invocation.target();
            CompletableFuture<Object> invocationResult = invoke(
                    target, invocation.handler(), message, invocation.consumer(), invocation.local());
            if (result == null) {
                result = invocationResult;
            }
        }
        if (result != null) {
            result.whenComplete((value, error) -> {
                appendResult(message, value, error == null ? null : unwrap(error));
                CompletableFuture<Object> pending = pendingRequests.get(message.getMessageId());
                if (pending != null) {
                    if (error == null) {
                        pending.complete(value);
                    } else {
                        pending.completeExceptionally(unwrap(error));
                    }
                }
            });
        }
    }

    /**
     * Invokes one handler for the message: checks roles, validates command and query payloads, injects parameters
     * and returns the (possibly asynchronous) result. Failures come back as a failed future.
     */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Object> invoke(Object target, HandlerMethod handler, DeserializingMessage message,
                                            String consumer, boolean local) {
        return apply(n -> message.apply(m -> {
            long start = System.nanoTime();
            CompletableFuture<Object> result;
            try {
                boolean self = handler.getPayloadParameter() < 0 && message.getMessageType() != MessageType.WEBREQUEST;
                Object payload = message.getMessageType() == MessageType.WEBREQUEST ? null : message.getPayload();
                authorize(handler, target.getClass(), payload == null ? null : payload.getClass(), message);
                if (message.getMessageType() == MessageType.COMMAND || message.getMessageType() == MessageType.QUERY) {
                    PayloadValidator.validate(payload);
                }
                Object value = handler.getMethod().invoke(target, arguments(handler, self, message));
                result = value instanceof CompletableFuture<?> future ? (CompletableFuture<Object>) future
                        : CompletableFuture.completedFuture(value);
            } catch (Throwable e) {
                result = CompletableFuture.failedFuture(unwrap(e));
            }
            CompletableFuture<Object> outcome = result;
            publishHandleMetrics(handler, message, consumer, local, start, outcome);
            outcome.whenComplete((value, error) -> {
                if (error != null) {
                    reportError(handler, message, unwrap(error));
                }
            });
            return outcome;
        }));
    }

    private Object[] arguments(HandlerMethod handler, boolean self, DeserializingMessage message) {
        Parameter[] parameters = handler.getMethod().getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            if (type == Metadata.class) {
                arguments[i] = message.getMetadata();
            } else if (type == DeserializingMessage.class) {
                arguments[i] = message;
            } else if (User.class.isAssignableFrom(type)) {
                User user = currentUser(message);
                arguments[i] = type.isInstance(user) ? user : null;
            } else if (self) {
                arguments[i] = null;
            } else if (message.getMessageType() == MessageType.WEBREQUEST) {
                arguments[i] = webBody(message, parameters[i].getParameterizedType());
            } else if (i == handler.getPayloadParameter()) {
                arguments[i] = message.getPayload();
            }
        }
        return arguments;
    }

    /** A web request's body converted to the parameter's (generic) type. */
    private static Object webBody(DeserializingMessage message, Type type) {
        byte[] body = message.getSerializedObject().getData().getValue();
        if (type == byte[].class) {
            return body;
        }
        if (body == null || body.length == 0) {
            return null;
        }
        if (type == String.class) {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
        return JsonUtils.fromJson(body, type);
    }

    private User currentUser(DeserializingMessage message) {
        return userProvider == null ? null : userProvider.fromMessage(message);
    }

    /**
     * Every annotation meta-annotated with @RequiresAnyRole on the handler method, the handler class, the payload
     * class or their packages must be satisfied: the user has one of its roles (enum constants by name), or, for an
     * empty list, there is a user at all.
     */
    private void authorize(HandlerMethod handler, Class<?> targetClass, Class<?> payloadClass,
                           DeserializingMessage message) {
        if (userProvider == null) {
            return;
        }
        List<Annotation> requirements = new ArrayList<>();
        handler.getAnnotations().stream().filter(Norveto::requiresRoles).forEach(requirements::add);
        Set<Class<?>> types = new LinkedHashSet<>();
        types.add(targetClass);
        if (payloadClass != null) {
            types.add(payloadClass);
        }
        Set<Package> packages = new LinkedHashSet<>();
        for (Class<?> type : types) {
            for (Class<?> c : HandlerInspector.hierarchy(type)) {
                Arrays.stream(c.getDeclaredAnnotations()).filter(Norveto::requiresRoles)
                        .filter(a -> !requirements.contains(a)).forEach(requirements::add);
            }
            if (type.getPackage() != null) {
                packages.add(type.getPackage());
            }
        }
        packages.forEach(p -> Arrays.stream(p.getAnnotations()).filter(Norveto::requiresRoles)
                .filter(a -> !requirements.contains(a)).forEach(requirements::add));
        if (requirements.isEmpty()) {
            return;
        }
        User user = currentUser(message);
        for (Annotation requirement : requirements) {
            List<String> roles = roles(requirement);
            if (user == null) {
                throw new UnauthorizedException("An authenticated user is required");
            }
            if (!roles.isEmpty() && roles.stream().noneMatch(user::hasRole)) {
                throw new UnauthorizedException("User is not authorized; requires any of roles " + roles);
            }
        }
    }

    private static boolean requiresRoles(Annotation annotation) {
        return annotation.annotationType().isAnnotationPresent(RequiresAnyRole.class);
    }

    private static List<String> roles(Annotation annotation) {
        try {
            Method value = annotation.annotationType().getMethod("value");
            Object roles = value.invoke(annotation);
            List<String> result = new ArrayList<>();
            if (roles instanceof Object[] array) {
                for (Object role : array) {
                    result.add(role instanceof Enum<?> e ? e.name() : String.valueOf(role));
                }
            } else if (roles != null) {
                result.add(roles instanceof Enum<?> e ? e.name() : String.valueOf(roles));
            }
            return result;
        } catch (NoSuchMethodException e) {
            return List.of();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read roles of " + annotation, e);
        }
    }

    /* What the platform appends besides the messages themselves */

    private void appendResult(DeserializingMessage request, Object value, Throwable error) {
        if (request.getMessageType() != MessageType.COMMAND && request.getMessageType() != MessageType.QUERY) {
            return;
        }
        try {
            Data<byte[]> data = error == null ? safeSerialize(value) : errorData(error);
            SerializedMessage result = createDataMessage(data, Metadata.of(
                    correlation.getCorrelationIdKey(), request.getMessageId()))
                    .withRequestId(request.getSerializedObject().getRequestId())
                    .withTarget(request.getSerializedObject().getSource());
            client.append(MessageType.RESULT, null, result);
        } catch (RuntimeException e) {
            log.warn("Could not append the result of {}", request.getMessageId(), e);
        }
    }

    private void reportError(HandlerMethod handler, DeserializingMessage message, Throwable error) {
        if (message.getMessageType() == MessageType.WEBREQUEST) {
            log.debug("Web handler {} failed", handler.getName(), error);
        } else if (error instanceof FunctionalException) {
            log.info("Handler {} rejected {}: {}", handler.getName(), payloadType(message), error.getMessage());
        } else {
            log.warn("Handler {} failed for {}", handler.getName(), payloadType(message), error);
        }
        if (!settings.isErrorReporting() || message.getMessageType() == MessageType.ERROR) {
            return;
        }
        try {
            client.append(MessageType.ERROR, null, createDataMessage(errorData(error), message.getMetadata()
                    .with(correlation.getCorrelationIdKey(), message.getMessageId(),
                          correlation.getTriggerKey(), payloadType(message),
                          correlation.getTriggerTypeKey(), message.getMessageType().name())));
        } catch (RuntimeException e) {
            log.warn("Could not append an error message", e);
        }
    }

    private void publishHandleMetrics(HandlerMethod handler, DeserializingMessage message, String consumer,
                                      boolean local, long start, CompletableFuture<Object> result) {
        if (message.getMessageType() == MessageType.METRICS
            || !(handler.isLogMetrics() || (!local && settings.isTrackingMetrics()))) {
            return;
        }
        String payloadType = payloadType(message);
        Metadata metadata = Metadata.of(correlation.getTriggerTypeKey(), message.getMessageType().name(),
                                        correlation.getTriggerKey(), payloadType,
                                        correlation.getConsumerKey(), consumer);
        boolean completed = result.isDone();
        appendMetrics(HandleMessageEvent.builder().consumer(consumer).handler(handler.getName())
                              .payloadType(payloadType).completed(completed)
                              .exceptionalResult(result.isCompletedExceptionally())
                              .nanosecondDuration(System.nanoTime() - start).build(), metadata);
        if (!completed) {
            result.whenComplete((value, error) -> appendMetrics(
                    CompleteMessageEvent.builder().consumer(consumer).handler(handler.getName())
                            .payloadType(payloadType).exceptionalResult(error != null)
                            .nanosecondDuration(System.nanoTime() - start).build(), metadata));
        }
    }

    /** ProcessBatchEvent after a tracker batch, unless tracking metrics are disabled (never for METRICS trackers). */
    public void publishBatchMetrics(DefaultTracker tracker, int batchSize, long nanos, long lastIndex) {
        if (!settings.isTrackingMetrics() || tracker.getMessageType() == MessageType.METRICS) {
            return;
        }
        appendMetrics(ProcessBatchEvent.builder().consumer(tracker.getName()).trackerId(tracker.getTrackerId())
                              .messageType(tracker.getMessageType()).topic(tracker.getTopic()).batchSize(batchSize)
                              .nanosecondDuration(nanos).lastIndex(lastIndex).build(),
                      Metadata.of("messageType", tracker.getMessageType().name(), "topic", tracker.getTopic()));
    }

    private void appendMetrics(Object event, Metadata metadata) {
        try {
            client.append(MessageType.METRICS, null, createMessage(event, metadata));
        } catch (RuntimeException e) {
            log.warn("Could not append a metrics message", e);
        }
    }

    private static String payloadType(DeserializingMessage message) {
        if (message.getMessageType() == MessageType.WEBREQUEST) {
            return WebRequest.getMethod(message.getMetadata()) + " " + WebRequest.getUrl(message.getMetadata());
        }
        Data<byte[]> data = message.getSerializedObject().getData();
        return data == null ? null : data.getType();
    }

    private Data<byte[]> safeSerialize(Object value) {
        try {
            return serializer.serialize(value);
        } catch (RuntimeException e) {
            return new Data<>(JsonUtils.asBytes(Map.of("type", value.getClass().getName())),
                              value.getClass().getName(), 0, JacksonSerializer.FORMAT);
        }
    }

    private static Data<byte[]> errorData(Throwable error) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", error.getClass().getName());
        json.put("message", error.getMessage());
        return new Data<>(JsonUtils.asBytes(json), error.getClass().getName(), 0, JacksonSerializer.FORMAT);
    }

    /* Schedules */

    /** Turns due schedules of the default namespace into SCHEDULE messages whose index is the deadline. */
    private void runScheduler() {
        apply(n -> {
            while (!closed) {
                try {
                    for (LocalClient.Schedule schedule : client.removeDueSchedules(currentTime())) {
                        client.getLog(MessageType.SCHEDULE, null).append(
                                schedule.message(), schedule.deadline().toEpochMilli());
                    }
                    Thread.sleep(SCHEDULER_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    break;
                } catch (RuntimeException e) {
                    log.warn("Scheduler failed", e);
                }
            }
            return null;
        });
    }

    /** The scheduled-command handler: sends each due schedule's payload as a command. */
    private void sendScheduledCommands(List<SerializedMessage> batch) {
        for (SerializedMessage message : batch) {
            DeserializingMessage schedule = new DeserializingMessage(
                    message, MessageType.SCHEDULE, null, () -> serializer.deserialize(message.getData()));
            schedule.apply(m -> {
                Object payload = m.getPayload();
                Metadata metadata = m.getMetadata().without("$scheduleId").without("$deadline");
                CompletableFuture<Object> result = dispatch(MessageType.COMMAND, payload, metadata);
                result.whenComplete((value, error) -> {
                    if (error != null) {
                        log.warn("Scheduled command {} failed", Objects.toString(
                                m.getMetadata().get("$scheduleId")), unwrap(error));
                    }
                });
                return null;
            });
        }
    }
}
