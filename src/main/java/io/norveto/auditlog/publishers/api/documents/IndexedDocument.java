/*
 * Base for audit-log search documents. The constructor flattens a SerializedMessage into indexed
 * fields. On read, Jackson picks the subclass from the messageType property and falls back to
 * GenericLogDocument when no name matches. JSON properties with no matching field are kept in
 * additionalProperties and written back out flat.
 */
package io.norveto.auditlog.publishers.api.documents;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.search.Facet;
import io.norveto.common.search.Sortable;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.tracking.IndexUtils;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import static io.norveto.auditlog.publishers.DocumentUtils.sanitizeHeaders;
import static io.norveto.auditlog.publishers.DocumentUtils.shortenPayload;
import static io.norveto.auditlog.publishers.DocumentUtils.simpleType;
import static io.norveto.common.MessageType.SCHEDULE;

@Getter
@Setter
@EqualsAndHashCode
@ToString(callSuper = false)
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME ,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "messageType",
        visible = true,
        defaultImpl = GenericLogDocument.class)
@JsonSubTypes({
        // Names are compared with the existing messageType property value, which stays visible so
        // the field is still filled on read.
        @JsonSubTypes.Type(value = CommandDocument.class, name = "COMMAND"),
        @JsonSubTypes.Type(value = CustomDocument.class, name = "CUSTOM"),
        @JsonSubTypes.Type(value = ErrorDocument.class, name = "ERROR"),
        @JsonSubTypes.Type(value = EventDocument.class, name = "EVENT"),
        @JsonSubTypes.Type(value = MetricsDocument.class, name = "METRICS"),
        @JsonSubTypes.Type(value = QueryDocument.class, name = "QUERY"),
        @JsonSubTypes.Type(value = ResultDocument.class, name = "RESULT"),
        @JsonSubTypes.Type(value = ScheduleDocument.class, name = "SCHEDULE"),
        @JsonSubTypes.Type(value = WebRequestDocument.class, name = "WEBREQUEST"),
        @JsonSubTypes.Type(value = WebResponseDocument.class, name = "WEBRESPONSE")
})
public abstract class IndexedDocument {
    @EntityId
    String messageId;
    @Facet
    MessageType messageType;
    @Facet
    String type;
    @Facet
    String simpleType;
    @Sortable
    int revision;
    String format;
    String messageIndex;
    Integer segment;
    String source;
    String target;
    String payload;
    // Comes from the message's byte count, not from payload, which may be shortened.
    long payloadSize;
    Integer requestId;
    // for schedules, the timestamp is taken from the message index
    @Sortable
    Instant timestamp;
    @Sortable
    Instant indexTimestamp;
    String ipAddress;
    Metadata metadata;
    // LinkedHashMap keeps unknown properties in read order, so they are written back in that
    // order.
    Map<String, Object> additionalProperties = new LinkedHashMap<>();

    // Copies identity, type and routing fields straight from the message. simpleType, payload and
    // metadata go through DocumentUtils helpers, and both timestamps depend on the message index.
    public IndexedDocument(MessageType messageType, SerializedMessage m) {
        this.messageId = m.getMessageId();
        this.messageType = messageType;
        this.type = m.getData().getType();
        this.simpleType = simpleType(m.getData().getType());
        this.revision = m.getData().getRevision();
        this.format = m.getData().getFormat();
        this.messageIndex = m.getIndex().toString();
        this.segment = m.getSegment();
        this.source = m.getSource();
        this.target = m.getTarget();
        // Precondition: the data value is already raw bytes. Any other value type fails here.
        this.payload = shortenPayload(m.getData().getValue());
        this.payloadSize = m.getBytes();
        this.requestId = m.getRequestId();
        this.timestamp = Instant.ofEpochMilli(
                messageType == SCHEDULE ? IndexUtils.millisFromIndex(m.getIndex()) : m.getTimestamp());
        // Metadata is sanitized according to the message type rather than stored as received.
        this.metadata = sanitizeHeaders(m.getMetadata(), messageType);
        // Adds the index's offset as nanoseconds to its time part, so messages sharing a time part
        // can still differ in indexTimestamp.
        var indexTime = IndexUtils.timestampFromIndex(m.getIndex());
        this.indexTimestamp = indexTime.plusNanos(IndexUtils.offsetFromIndex(m.getIndex()));
    }

    @JsonIgnore
    public abstract String getCollection();

    // Jackson calls this for each JSON property with no matching field, so a key such as extra=1
    // lands in additionalProperties.
    @JsonAnySetter
    void putAdditionalProperty(String key, Object value) {
        this.additionalProperties.put(key, value);
    }

    // Returns the live map, whose entries Jackson writes as top-level JSON properties.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

}
