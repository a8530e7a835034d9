/*
 * Carries the result of a log search: a page of indexed documents with a total count, plus
 * optional summary fields and per-type and per-category breakdowns. Jackson builds it through the
 * annotated constructor, matching each JSON property by name. Callers that only have documents and
 * a count use the two-argument constructor, which leaves the summary fields null and the breakdown
 * lists empty. Lombok's @Value makes every field private and final and supplies getters, equals,
 * hashCode and toString, so an instance is not reassigned after construction.
 */
package io.norveto.auditlog.publishers.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.norveto.auditlog.publishers.api.documents.IndexedDocument;

import java.util.List;

import lombok.Value;

@Value
public class SearchLogResponse {

    List<IndexedDocument> data;
    /**
     * Boxed, so when the JSON omits it the value is null rather than zero.
     */
    Long totalCount;
    /**
     * Timestamps stay as the strings received; this class neither parses nor orders them.
     */
    String earliestMessageTimestamp;
    String latestMessageTimestamp;
    String earliestMessageType;
    String earliestMessageCategory;
    String earliestMessageSummary;
    List<MessageTypeCategoryCount> messageTypeCategoryCounts;
    List<CategoryEarliestTimestamp> categoryEarliestTimestamps;
    List<MessageTypeTimeBounds> messageTypeTimeBounds;

    /**
     * Used by Jackson for deserialization; any property missing from the JSON arrives as null,
     * including the three lists, unlike the two-argument constructor.
     */
    @JsonCreator
    public SearchLogResponse(@JsonProperty("data") List<IndexedDocument> data,
                             @JsonProperty("totalCount") Long totalCount,
                             @JsonProperty("earliestMessageTimestamp") String earliestMessageTimestamp,
                             @JsonProperty("latestMessageTimestamp") String latestMessageTimestamp,
                             @JsonProperty("earliestMessageType") String earliestMessageType,
                             @JsonProperty("earliestMessageCategory") String earliestMessageCategory,
                             @JsonProperty("earliestMessageSummary") String earliestMessageSummary,
                             @JsonProperty("messageTypeCategoryCounts") List<MessageTypeCategoryCount> messageTypeCategoryCounts,
                             @JsonProperty("categoryEarliestTimestamps") List<CategoryEarliestTimestamp> categoryEarliestTimestamps,
                             @JsonProperty("messageTypeTimeBounds") List<MessageTypeTimeBounds> messageTypeTimeBounds) {
        this.data = data;
        this.totalCount = totalCount;
        this.earliestMessageTimestamp = earliestMessageTimestamp;
        this.latestMessageTimestamp = latestMessageTimestamp;
        this.earliestMessageType = earliestMessageType;
        this.earliestMessageCategory = earliestMessageCategory;
        this.earliestMessageSummary = earliestMessageSummary;
        this.messageTypeCategoryCounts = messageTypeCategoryCounts;
        this.categoryEarliestTimestamps = categoryEarliestTimestamps;
        this.messageTypeTimeBounds = messageTypeTimeBounds;
    }

    /**
     * The list fields get List.of(), an unmodifiable empty list, so callers can iterate without a
     * null check, but adding to them throws UnsupportedOperationException.
     */
    public SearchLogResponse(List<IndexedDocument> data, Long totalCount) {
        this(data, totalCount, null, null, null, null, null,
             List.of(), List.of(), List.of());
    }

    @Value
    public static class MessageTypeCategoryCount {
        String messageType;
        String category;
        Long count;
    }

    @Value
    public static class CategoryEarliestTimestamp {
        String category;
        String earliestTimestamp;
    }

    @Value
    public static class MessageTypeTimeBounds {
        String messageType;
        String earliestTimestamp;
        String latestTimestamp;
        String earliestMessageIndex;
        String latestMessageIndex;

        public MessageTypeTimeBounds(String messageType, String earliestTimestamp, String latestTimestamp,
                                     String earliestMessageIndex, String latestMessageIndex) {
            this.messageType = messageType;
            this.earliestTimestamp = earliestTimestamp;
            this.latestTimestamp = latestTimestamp;
            this.earliestMessageIndex = earliestMessageIndex;
            this.latestMessageIndex = latestMessageIndex;
        }

        /**
         * Leaves both message index fields null.
         */
        public MessageTypeTimeBounds(String messageType, String earliestTimestamp, String latestTimestamp) {
            this(messageType, earliestTimestamp, latestTimestamp, null, null);
        }
    }
}
