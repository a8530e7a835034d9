/*
 * Routes saved-visualization requests posted under /visualizations. list, get and data go out as
 * queries whose payload must be a Request, and save and delete go out as commands, both through
 * the shared time-limited handling in Endpoint.
 */
package io.norveto.auditlog.web;

import io.norveto.auditlog.authentication.Sender;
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
@Path("/visualizations")
public class VisualizationsEndpoint implements Endpoint {

    @HandlePost({"/list", "/get", "/data"})
    public CompletableFuture<?> handleVisualizationQuery(DeserializingMessage request, Sender sender) {
        var message = createMessage(request, sender);
        return handleRequest(message, m -> Norveto.query((Request) m.getPayload(), m.getMetadata()));
    }

    @HandlePost({"/save", "/delete"})
    public CompletableFuture<?> handleVisualizationCommand(DeserializingMessage request, Sender sender) {
        var message = createMessage(request, sender);
        // Commands accept any non-null payload; no cast is applied here.
        return handleRequest(message, m -> Norveto.sendCommand(m.getPayload(), m.getMetadata()));
    }

    @HandleOptions("/**")
    WebResponse corsPreflight() {
        // The preflight answer lists the allowed methods and lets browsers cache it for 86,400
        // seconds.
        return WebResponse.builder()
                .header("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, TRACE")
                .header("Access-Control-Max-Age", String.valueOf(Duration.ofDays(1).toSeconds()))
                .build();
    }
}
