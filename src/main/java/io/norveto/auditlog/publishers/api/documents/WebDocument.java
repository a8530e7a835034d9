/*
 * Shared base for web request and response documents. After the common `IndexedDocument` setup, it
 * swaps the metadata for a copy with scrambled headers, stores a processed JSON body as the
 * payload and records a client IP taken from proxy headers. The body becomes null for other
 * formats, for encoded bodies, and for empty or unparsable content. The IP is null when no proxy
 * header holds an address-like value.
 */
package io.norveto.auditlog.publishers.api.documents;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.publishers.DocumentUtils;
import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.web.WebRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor
@Slf4j
public abstract class WebDocument extends IndexedDocument {
    // an IPv4 or IPv6 address: hex digits that contain at least one dot or colon
    static final Pattern IP_PATTERN = Pattern.compile("[0-9a-fA-F]*[.:][0-9a-fA-F.:]*");

    public WebDocument(MessageType messageType, SerializedMessage m) {
        super(messageType, m);
        setMetadata(DocumentUtils.scrambleHeaders(m.getMetadata()));
        payload = processJsonPayload(m);
        ipAddress = getClientIp(m);
    }

    private String processJsonPayload(SerializedMessage m) {
        // Only the exact format string counts, so a value with a charset suffix yields no payload.
        if (!"application/json".equals(m.getData().getFormat())) {
            return null;
        }

        // The bytes are parsed without decoding, so a `Content-Encoding` header of any value skips
        // the body.
        boolean encoded = WebRequest.getHeader(m.getMetadata(), "Content-Encoding").isPresent();
        if (encoded) {
            return null;
        } else {
            try {
                byte[] value = m.getData().getValue();
                if (value == null || value.length == 0) {
                    return null;
                }
                JsonNode content = JsonUtils.fromJson(value, JsonNode.class);
                if (content == null) {
                    return null;
                }
                // When the body has a payload field, only that field is stored.
                JsonNode payload = content.has("payload") ? content.get("payload") : content;
                // Sensitive properties are scrambled before serialization, and the resulting JSON
                // text is then shortened.
                return DocumentUtils.shortenPayload(JsonUtils.asJson(DocumentUtils.scrambleProperties(payload)));
            } catch (Throwable e) {
                log.warn("Failed to parse web payload with index {}", m.getIndex(), e);
                return null;
            }
        }
    }

    // first address found in the usual proxy headers
    private String getClientIp(SerializedMessage m) {
        return Stream.of("X-Forwarded-For", "Forwarded", "X-Real-IP")
                .flatMap(h -> WebRequest.getHeader(m.getMetadata(), h).stream())
                .flatMap(s -> {
                    Matcher matcher = IP_PATTERN.matcher(s);
                    return matcher.find() ? Stream.of(matcher.group()) : Stream.empty();
                }).findFirst().orElse(null);
    }
}
