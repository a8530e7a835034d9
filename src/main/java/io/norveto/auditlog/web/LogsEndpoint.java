/*
 * Routes log queries and issue commands posted under /logs to the message bus. Query payloads are
 * first passed through ApplicationLogAccess.scope; command payloads are sent unchanged. Preflight
 * requests get the allowed methods and a cache time.
 */
package io.norveto.auditlog.web;

import io.norveto.auditlog.authentication.Sender;
import io.norveto.auditlog.publishers.ApplicationLogAccess;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.handling.Request;
import io.norveto.sdk.web.HandleOptions;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.Path;
import io.norveto.sdk.web.WebResponse;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
@Path("/logs")
public class LogsEndpoint implements Endpoint {

    @HandlePost({"/search", "/histogram", "/stats", "/terms", "/branches", "/message-at-index",
            "/issues/list", "/issues/get", "/issues/entries", "/issues/histogram", "/insights", "/resources"})
    public CompletableFuture<?> handleQuery(DeserializingMessage request, Sender sender) {
        var message = createMessage(request, sender);
        Object payload = message.getPayload();
        message = message.withPayload(ApplicationLogAccess.scope(payload));
        // If the scoped payload is not a Request, the cast throws when handleRequest invokes the
        // executor.
        return handleRequest(message, m -> Norveto.query((Request) m.getPayload(), m.getMetadata()));
    }

    @HandlePost({"/issues/resolve", "/issues/resolve-in-next-version", "/issues/reopen",
            "/issues/mute", "/issues/unmute", "/issues/bulk"})
    public CompletableFuture<?> handleCommand(DeserializingMessage request, Sender sender) {
        var message = createMessage(request, sender);
        return handleRequest(message, m -> Norveto.sendCommand(m.getPayload(), m.getMetadata()));
    }

    @HandleOptions("/**")
    WebResponse corsPreflight() {
        // Max-Age is 86,400 seconds, letting browsers reuse the preflight answer for a day.
        return WebResponse.builder()
                .header("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, TRACE")
                .header("Access-Control-Max-Age", String.valueOf(Duration.ofDays(1).toSeconds()))
                .build();
    }
}
