/*
 * Forwards search collection list, search and export queries, filling the cluster id into list
 * requests. The id comes from the X-Norveto-Cluster-Id header when it is non-blank, otherwise from
 * the issuer claim of a token in the Norveto-Namespace header. Any failure leaves it null.
 */
package io.norveto.auditlog.web;

import io.norveto.auditlog.authentication.Sender;
import io.norveto.auditlog.searchcollections.api.ListSearchCollections;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.handling.Request;
import io.norveto.sdk.web.HandleOptions;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.Path;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
@Path("/search-collections")
public class SearchCollectionsEndpoint implements Endpoint {
    private static final String CLUSTER_ISSUER_PREFIX = "https://norveto.io/cluster/";

    @HandlePost({"/list", "/search", "/export"})
    public CompletableFuture<?> handleQuery(DeserializingMessage request, Sender sender) {
        var message = createMessage(request, sender);
        if (message.getPayload() instanceof ListSearchCollections) {
            // The payload is rebuilt from the resolved id alone, so whatever the client sent in
            // the list request is replaced, even with null.
            message = message.withPayload(new ListSearchCollections(resolveClusterId(request)));
        }
        return handleRequest(message, m -> Norveto.query((Request) m.getPayload(), m.getMetadata()));
    }

    static String resolveClusterId(DeserializingMessage request) {
        // A header that is blank after trimming counts as absent and falls through to the token.
        var explicitClusterId = WebRequest.getHeader(request.getMetadata(), "X-Norveto-Cluster-Id")
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .orElse(null);
        if (explicitClusterId != null) {
            return explicitClusterId;
        }
        return WebRequest.getHeader(request.getMetadata(), "Norveto-Namespace")
                .map(SearchCollectionsEndpoint::clusterIdFromToken)
                .orElse(null);
    }

    private static String clusterIdFromToken(String token) {
        try {
            // The "Bearer " prefix is optional and matched case-sensitively; the second
            // dot-separated segment is read as URL-safe Base64 JSON.
            var value = token.startsWith("Bearer ") ? token.substring("Bearer ".length()) : token;
            var parts = value.split("\\.");
            if (parts.length < 2) {
                return null;
            }
            var payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            // A missing iss claim reads as an empty string and fails the prefix check.
            var issuer = JsonUtils.readTree(payload).path("iss").asText();
            if (!issuer.startsWith(CLUSTER_ISSUER_PREFIX)) {
                return null;
            }
            var clusterId = issuer.substring(CLUSTER_ISSUER_PREFIX.length()).trim();
            // An issuer of the prefix plus " eu-1 " yields "eu-1"; the bare prefix, or a remainder
            // over 200 characters, yields null.
            return clusterId.isEmpty() || clusterId.length() > 200 ? null : clusterId;
        } catch (RuntimeException ignored) {
            // Malformed Base64 and other runtime errors give null instead of failing the request.
            return null;
        }
    }

    @HandleOptions("/**")
    WebResponse corsPreflight() {
        return WebResponse.builder()
                .header("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, TRACE")
                .header("Access-Control-Max-Age", String.valueOf(Duration.ofDays(1).toSeconds()))
                .build();
    }
}
