/*
 * Static helpers that prepare message content for indexing. They shorten type names, overwrite
 * known secret fields in JSON payloads, scramble or strip headers in metadata, and truncate large
 * payloads.
 */
package io.norveto.auditlog.publishers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.web.WebRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class DocumentUtils {
    public static final int MAX_PAYLOAD_SIZE = 16_000;
    public final static List<String> PATHS_TO_SCRAMBLE = List.of("password", "recoveryCode", "apiKey", "secret");
    public final static List<String> HEADERS_TO_SCRAMBLE = List.of(
            "Authorization", "Proxy-Authorization", "Cookie", "Set-Cookie", "X-Impersonation",
            "Idempotency-Key", "X-Hub-Signature", "X-Hub-Signature-256", "Opt-Out-Email", "Opt-Out-Url",
            "Referer", "Location", "Baggage"
    );
    private static final List<String> SENSITIVE_HEADER_NAME_PARTS = List.of(
            "authorization", "cookie", "token", "secret", "signature", "credential", "api-key", "apikey");

    private DocumentUtils() {
    }

    /**
     * Strips generics, package and array brackets, adding "_array" per dimension: "a.b.Foo[][]"
     * becomes "Foo_array_array". Generics are cut first, so "a.List<X>[]" becomes "List" with no
     * array suffix. A '<' at index 0 is not cut.
     */
    public static String simpleType(String type) {
        if (type == null) {
            return null;
        }
        int genericStart = type.indexOf('<');
        if (genericStart > 0) {
            type = type.substring(0, genericStart);
        }
        String arrays = "";
        while (type.endsWith("[]")) {
            type = type.substring(0, type.length() - 2);
            arrays += "_array";
        }
        int packageNameEnd = type.lastIndexOf('.');
        return (packageNameEnd >= 0 ? type.substring(packageNameEnd + 1) : type) + arrays;
    }

    /**
     * Only top-level keys of an object node are checked, and the node is changed in place.
     * Non-object payloads are returned as they are.
     */
    public static JsonNode scrambleProperties(JsonNode payload) {
        if (payload instanceof ObjectNode o) {
            PATHS_TO_SCRAMBLE.forEach(secret -> {
                if (o.has(secret)) {
                    o.put(secret, "<value scrambled>");
                }
            });
        }
        return payload;
    }

    public static Metadata scrambleHeaders(Metadata metadata) {
        if (metadata != null && metadata.containsKey("headers")) {
            var headers = new LinkedHashMap<>(WebRequest.getHeaders(metadata));
            var scrambledHeader = List.of("<value scrambled>");
            // Each sensitive header keeps its name but its values become a single placeholder. The
            // LinkedHashMap copy keeps the header order.
            headers.replaceAll((name, values) -> isSensitiveHeader(name) ? scrambledHeader : values);
            return metadata.with("headers", headers);
        }
        return metadata;
    }

    /**
     * Web requests and responses keep their headers in scrambled form; for any other message type
     * the headers entry is removed entirely.
     */
    public static Metadata sanitizeHeaders(Metadata metadata, MessageType messageType) {
        if (metadata != null && metadata.containsKey("headers")) {
            return messageType == MessageType.WEBREQUEST || messageType == MessageType.WEBRESPONSE
                    ? scrambleHeaders(metadata)
                    : metadata.without("headers");
        }
        return metadata;
    }

    private static boolean isSensitiveHeader(String name) {
        if (name == null) {
            return false;
        }
        // Underscores become hyphens so "X_Api_Key" normalizes to "x-api-key" and matches the
        // "api-key" part. Exact names such as "Referer" only match through the fixed list.
        String normalized = name.toLowerCase(Locale.ROOT).replace('_', '-');
        return HEADERS_TO_SCRAMBLE.stream().anyMatch(name::equalsIgnoreCase)
                || SENSITIVE_HEADER_NAME_PARTS.stream().anyMatch(normalized::contains);
    }

    public static String shortenPayload(byte[] payloadBytes) {
        // A null array becomes an empty string. The bytes are decoded with the platform default
        // charset.
        return shortenPayload(payloadBytes == null ? "" : new String(payloadBytes));
    }

    public static String shortenPayload(String payload) {
        // Counts UTF-16 chars, not bytes: a 16,001-char payload keeps 16,000 chars plus "...",
        // giving 16,003.
        return payload.length() > MAX_PAYLOAD_SIZE ? payload.substring(0, MAX_PAYLOAD_SIZE) + "..." : payload;
    }
}
