/*
 * Reads one native message at a requested index and returns it as a named JSON download. The read
 * method validates and normalizes the request's index, type and topic, then asks the supplied
 * provider for a tracking client for that type and topic. It fetches a single message starting at
 * the index and rejects the result unless that message's index matches exactly. Headers are
 * sanitized before serialization, and every input problem is raised as an IllegalCommandException.
 */
package io.norveto.auditlog.publishers.api;

import io.norveto.auditlog.publishers.DocumentUtils;
import io.norveto.common.MessageType;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.tracking.client.TrackingClient;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class NativeMessageReader {
    /**
     * Only the message at the requested index is wanted, so a single message is fetched.
     */
    private static final int FETCH_SIZE = 1;
    private static final String JSON_CONTENT_TYPE = "application/json";

    private NativeMessageReader() {
    }

    static MessageAtIndex read(GetMessageAtIndex request, TrackingClientProvider trackingClientProvider) {
        var index = parseMessageIndex(request.messageIndex());
        var messageType = Objects.requireNonNull(request.messageType(), "messageType is required");
        var topic = normalizeTopic(messageType, request.topic());
        TrackingClient trackingClient = trackingClientProvider.get(messageType, topic);
        List<SerializedMessage> messages = trackingClient.readFromIndex(index, FETCH_SIZE);
        // The returned batch can hold a message at a different index, so only an exact index match
        // counts; otherwise the request fails as not found.
        SerializedMessage message = messages.stream()
                .filter(m -> Objects.equals(m.getIndex(), index))
                .findFirst()
                .orElseThrow(() -> new IllegalCommandException("Native message not found for messageType %s, topic %s and messageIndex %s".formatted(
                        messageType, topic == null ? "<default>" : topic, index)));
        return new MessageAtIndex(fileName(messageType, topic, index), JSON_CONTENT_TYPE, asPrettyJson(message, messageType));
    }

    private static String asPrettyJson(SerializedMessage message, MessageType messageType) {
        message = message.withMetadata(DocumentUtils.sanitizeHeaders(message.getMetadata(), messageType));
        return JsonUtils.asPrettyJson(message);
    }

    private static long parseMessageIndex(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalCommandException("messageIndex is required");
        }
        var normalized = value.trim();
        // A trailing long suffix is accepted, so " 42L " becomes 42; a lone "L" leaves an empty
        // string, which fails as an invalid index.
        if (normalized.endsWith("L") || normalized.endsWith("l")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        try {
            return Long.parseLong(normalized);
        } catch (NumberFormatException e) {
            throw new IllegalCommandException("Invalid messageIndex: " + value);
        }
    }

    private static String normalizeTopic(MessageType messageType, String topic) {
        var normalized = topic == null || topic.isBlank() ? null : topic.trim();
        // CUSTOM and DOCUMENT need a non-blank topic; for every other type, any topic that was
        // given is discarded and null is returned.
        if ((messageType == MessageType.CUSTOM || messageType == MessageType.DOCUMENT) && normalized == null) {
            throw new IllegalCommandException("topic is required for messageType " + messageType);
        }
        return messageType == MessageType.CUSTOM || messageType == MessageType.DOCUMENT ? normalized : null;
    }

    private static String fileName(MessageType messageType, String topic, long index) {
        var topicPart = topic == null ? "default" : topic;
        // For example, CUSTOM with topic "orders/eu" and index 7 gives
        // "native-message-custom-orders-eu-7.json".
        return "native-message-%s-%s-%s.json".formatted(
                safeFilePart(messageType.name().toLowerCase(Locale.ROOT)), safeFilePart(topicPart), index);
    }

    private static String safeFilePart(String value) {
        // Each run of characters other than letters, digits, dot, underscore and hyphen becomes a
        // single hyphen.
        return value.replaceAll("[^A-Za-z0-9._-]+", "-");
    }

    @FunctionalInterface
    interface TrackingClientProvider {
        TrackingClient get(MessageType messageType, String topic);
    }
}
