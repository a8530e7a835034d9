// Stand-in for the platform SDK: the HTTP listener that turns requests into WEBREQUEST messages for @Path handlers.
package io.norveto.sdk.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.norveto.common.MessageType;
import io.norveto.common.Registration;
import io.norveto.common.api.Data;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.client.MessageLog;
import io.norveto.sdk.tracking.handling.HandlerInspector;
import io.norveto.sdk.tracking.handling.HandlerMethod;
import io.norveto.sdk.tracking.handling.IllegalCommandException;
import io.norveto.sdk.tracking.handling.authentication.UnauthorizedException;
import io.norveto.sdk.tracking.handling.validation.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

/**
 * Routes are the class's @Path joined with each value of @HandleGet/@HandlePost/@HandleOptions; a value ending in
 * "/**" matches every path below it, and exact routes win over wildcards. The handler's result is the response: a
 * WebResponse as is, null as 204, anything else as JSON. ValidationException, IllegalCommandException and
 * IllegalArgumentException answer 400 with their message as plain text, a missing role 403, other errors 500.
 * After each request a WEBRESPONSE message is appended.
 * <p>
 * {@value #APPEND_PATH} (POST) appends another application's message to a namespace's log; see {@link #append}.
 */
@Slf4j
public class WebGateway {
    public static final String APPEND_PATH = "/_platform/append";

    private final Norveto norveto;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private HttpServer server;

    private record Route(String method, String path, boolean wildcard, Object target, HandlerMethod handler) {
        boolean matches(String requestMethod, String requestPath) {
            if (!method.equals(requestMethod)) {
                return false;
            }
            return wildcard ? requestPath.equals(path) || requestPath.startsWith(path + "/") : requestPath.equals(path);
        }
    }

    private record Response(int status, Map<String, List<String>> headers, byte[] body, WebResponse streamed) {
    }

    public WebGateway(Norveto norveto) {
        this.norveto = norveto;
    }

    public Registration addRoutes(Object target, Class<?> type, List<HandlerMethod> handlers) {
        String prefix = HandlerInspector.findTypeAnnotation(type, Path.class).map(Path::value).orElse("");
        List<Route> added = new ArrayList<>();
        for (HandlerMethod handler : handlers) {
            for (String value : handler.getPaths()) {
                String path = normalize(prefix + (value.startsWith("/") || value.isEmpty() ? value : "/" + value));
                boolean wildcard = path.endsWith("/**");
                added.add(new Route(handler.getHttpMethod(), wildcard ? path.substring(0, path.length() - 3) : path,
                                    wildcard, target, handler));
            }
        }
        routes.addAll(added);
        return () -> routes.removeAll(added);
    }

    public synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on port " + port, e);
        }
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", exchange -> norveto.apply(n -> {
            handle(exchange);
            return null;
        }));
        server.start();
        log.info("Web gateway listening on port {} with {} routes", getPort(), routes.size());
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = normalize(exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals(APPEND_PATH)) {
                write(exchange, append(body));
                return;
            }
            SerializedMessage request = appendRequest(exchange, method, body);
            Response response = dispatch(request, method, path, body);
            write(exchange, response);
            appendResponse(request, response);
        } catch (IOException e) {
            log.debug("Could not answer a web request", e);
        } catch (RuntimeException e) {
            log.warn("Web request failed", e);
        }
    }

    private SerializedMessage appendRequest(HttpExchange exchange, String method, byte[] body) {
        Map<String, List<String>> headers = new LinkedHashMap<>(exchange.getRequestHeaders());
        String contentType = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Content-Type"))
                .map(v -> v.split(";")[0].trim()).filter(v -> !v.isEmpty()).orElse("application/json");
        Metadata metadata = Metadata.of(WebRequest.METHOD_KEY, method, WebRequest.URL_KEY,
                                        exchange.getRequestURI().toString(), WebRequest.HEADERS_KEY, headers);
        return norveto.localClient().append(MessageType.WEBREQUEST, null, norveto.createDataMessage(
                new Data<>(body, null, 0, contentType), metadata));
    }

    private Response dispatch(SerializedMessage request, String method, String path, byte[] body) {
        Optional<Route> route = routes.stream().filter(r -> r.matches(method, path))
                .min(Comparator.comparing((Route r) -> r.wildcard()).thenComparing(r -> -r.path().length()));
        if (route.isEmpty()) {
            return text(404, "No handler for " + method + " " + path);
        }
        DeserializingMessage message = new DeserializingMessage(request, MessageType.WEBREQUEST, null,
                () -> body.length == 0 ? null : JsonUtils.readTree(body));
        try {
            Object result = norveto.invoke(route.get().target(), route.get().handler(), message,
                                           norveto.getApplicationName() + "$web", true).get();
            if (result instanceof CompletableFuture<?> future) {
                result = future.get();
            }
            if (result instanceof WebResponse webResponse) {
                return new Response(webResponse.getStatus(), webResponse.getHeaders(), null, webResponse);
            }
            if (result == null) {
                return new Response(204, Map.of(), new byte[0], null);
            }
            return new Response(200, Map.of("Content-Type", List.of("application/json")), JsonUtils.asBytes(result),
                                null);
        } catch (ExecutionException e) {
            return error(Norveto.unwrap(e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return text(503, "Interrupted");
        } catch (RuntimeException e) {
            return error(Norveto.unwrap(e));
        }
    }

    private static Response error(Throwable error) {
        if (error instanceof ValidationException || error instanceof IllegalCommandException
            || error instanceof IllegalArgumentException) {
            return text(400, error.getMessage());
        }
        if (error instanceof UnauthorizedException) {
            return text(403, error.getMessage());
        }
        log.error("Web handler failed", error);
        return text(500, error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    private static Response text(int status, String message) {
        return new Response(status, Map.of("Content-Type", List.of("text/plain; charset=utf-8")),
                            String.valueOf(message).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void write(HttpExchange exchange, Response response) throws IOException {
        response.headers().forEach((name, values) -> exchange.getResponseHeaders().put(name, new ArrayList<>(values)));
        if (response.streamed() != null && response.streamed().getBody() != null) {
            InputStream in;
            try {
                in = response.streamed().getBody().call();
            } catch (Exception e) {
                Response failed = error(e);
                exchange.getResponseHeaders().clear();
                write(exchange, failed);
                return;
            }
            exchange.sendResponseHeaders(response.status(), 0);
            try (in; OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
            return;
        }
        byte[] body = response.body() == null ? new byte[0] : response.body();
        boolean empty = body.length == 0;
        exchange.sendResponseHeaders(response.status(), empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The WEBRESPONSE message: status and headers in the metadata, the body when it was not streamed. */
    private void appendResponse(SerializedMessage request, Response response) {
        try {
            Map<String, List<String>> headers = new LinkedHashMap<>(response.headers());
            String contentType = headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("Content-Type"))
                    .flatMap(e -> e.getValue().stream()).findFirst().map(v -> v.split(";")[0].trim())
                    .orElse("application/json");
            Metadata metadata = Metadata.of("status", String.valueOf(response.status()),
                                            WebRequest.URL_KEY, request.getMetadata().get(WebRequest.URL_KEY),
                                            WebRequest.METHOD_KEY, request.getMetadata().get(WebRequest.METHOD_KEY),
                                            WebRequest.HEADERS_KEY, headers,
                                            "$correlationId", request.getMessageId());
            byte[] body = response.body() == null ? new byte[0] : response.body();
            norveto.localClient().append(MessageType.WEBRESPONSE, null, norveto.createDataMessage(
                    new Data<>(body, null, 0, contentType), metadata).withRequestId(request.getRequestId()));
        } catch (RuntimeException e) {
            log.warn("Could not append a web response", e);
        }
    }

    /**
     * Appends a message of another application: JSON {@code {"namespace", "messageType", "topic", "payloadType",
     * "payload", "metadata"}} plus optional {@code "messageId"}, {@code "source"}, {@code "segment"},
     * {@code "revision"}, {@code "timestamp"} (epoch ms or ISO instant; the index time) and, for SCHEDULE,
     * {@code "deadline"} (ISO instant; the index time). Answers {@code {"index": ..., "messageId": ...}}.
     */
    private Response append(byte[] body) {
        try {
            JsonNode json = JsonUtils.readTree(body);
            MessageType type = MessageType.valueOf(json.path("messageType").asText().toUpperCase(Locale.ROOT));
            String topic = textOrNull(json, "topic");
            if ((type == MessageType.CUSTOM || type == MessageType.DOCUMENT) && topic == null) {
                return text(400, "topic is required for messageType " + type);
            }
            String namespace = Optional.ofNullable(textOrNull(json, "namespace"))
                    .orElse(norveto.client().getNamespace());
            Map<String, Object> metadata = json.path("metadata").isObject()
                    ? JsonUtils.convertValue(json.get("metadata"), Map.class) : Map.of();
            JsonNode payload = json.get("payload");
            byte[] data = payload == null || payload.isMissingNode() ? new byte[0] : JsonUtils.asBytes(payload);
            long now = Norveto.currentTime().toEpochMilli();
            long timestamp = json.has("timestamp") ? instant(json.get("timestamp")) : now;
            SerializedMessage message = SerializedMessage.builder()
                    .messageId(Optional.ofNullable(textOrNull(json, "messageId")).orElse(UUID.randomUUID().toString()))
                    .data(new Data<>(data, textOrNull(json, "payloadType"), json.path("revision").asInt(0),
                                     "application/json"))
                    .metadata(Metadata.of(metadata)).source(textOrNull(json, "source"))
                    .segment(json.hasNonNull("segment") ? json.get("segment").asInt() : null)
                    .timestamp(timestamp).build();
            MessageLog messageLog = norveto.localClient().forNamespace(namespace).getLog(type, topic);
            long indexTime = type == MessageType.SCHEDULE && json.hasNonNull("deadline")
                    ? instant(json.get("deadline")) : timestamp;
            SerializedMessage stored = messageLog.append(message, indexTime);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("index", stored.getIndex());
            answer.put("messageId", stored.getMessageId());
            return new Response(200, Map.of("Content-Type", List.of("application/json")), JsonUtils.asBytes(answer),
                                null);
        } catch (RuntimeException e) {
            return text(400, "Cannot append message: " + e.getMessage());
        }
    }

    private static long instant(JsonNode value) {
        return value.isNumber() ? value.asLong() : Instant.parse(value.asText()).toEpochMilli();
    }

    private static String textOrNull(JsonNode json, String field) {
        JsonNode value = json.get(field);
        return value == null || value.isNull() || value.asText().isBlank() ? null : value.asText();
    }

    private static String normalize(String path) {
        String result = path.replaceAll("/+", "/");
        return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }
}
