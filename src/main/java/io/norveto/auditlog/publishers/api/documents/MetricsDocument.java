/*
 * Turns a serialized metrics message into a searchable document in the metrics collection. The
 * constructor parses the payload into a JSON tree once and hands it to helper getters. Each getter
 * tries a fixed list of field names, often falling back to nested `eventBatch` or `messageBatch`
 * objects, and returns null when none is present. For append-events metrics, `size` instead comes
 * from the deserialized event batches. Assignment order matters because `getServerMsDuration`
 * reads the already-set `millisecondDuration`.
 */
package io.norveto.auditlog.publishers.api.documents;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.api.eventsourcing.AppendEvents;
import io.norveto.common.api.eventsourcing.EventBatch;
import io.norveto.common.search.Sortable;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.search.Searchable;
import io.norveto.sdk.tracking.IndexUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor(force = true)
@Searchable(collection = MetricsDocument.COLLECTION, timestampPath = "timestamp")
public class MetricsDocument extends IndexedDocument {
    public static final String COLLECTION = "$auditlog.metrics";

    @Sortable Long millisecondDuration;

    @Sortable Integer size;

    @Sortable Long millisecondsBehind;

    String handler;

    String payloadType;

    Long serverMsDuration;

    JsonNode segmentRange;

    Long bytes;

    public MetricsDocument(SerializedMessage m) {
        super(MessageType.METRICS, m);
        var type = m.getData().getType();
        var metric = JsonUtils.<JsonNode>readTree(m.getData().getValue());

        // Exact class-name match: the payload is deserialized and its batch sizes summed, e.g.
        // batches of 3 and 5 give 8, while an empty batch list gives 0 rather than null.
        if (AppendEvents.Metric.class.getName().equals(type)) {
            AppendEvents.Metric append = Norveto.get().serializer().deserialize(m.getData());
            size = append.getEventBatches().stream()
                    .map(EventBatch.Metric::getSize).reduce(0, Integer::sum);
        } else {
            size = getSize(metric);
        }

        // Must stay before `serverMsDuration` is computed, which reads this field and falls back
        // to metadata only when it is null.
        this.millisecondDuration = getMillisecondDuration(metric, m.getMetadata());
        this.millisecondsBehind = getMillisecondsBehind(metric, m);
        this.handler = getHandler(metric);
        this.payloadType = getPayloadType(metric);
        this.serverMsDuration = getServerMsDuration(metric, m);
        this.segmentRange = getSegmentRange(metric);
        this.bytes = getBytes(metric);
    }


    /**
     * `path()` yields a missing node instead of null when the parent object is absent, so the
     * nested `get("size")` just returns null and the next option is tried.
     */
    Integer getSize(JsonNode metric) {
        return Optional.ofNullable(metric.get("size"))
                .or(() -> Optional.ofNullable(metric.get("batchSize")))
                .or(() -> Optional.ofNullable(metric.path("eventBatch").get("size")))
                .or(() -> Optional.ofNullable(metric.path("messageBatch").get("size")))
                .map(JsonNode::asInt).orElse(null);
    }

    /**
     * Converts the lag of the last handled index into milliseconds: an index whose embedded time
     * is 1,500 ms before the message timestamp gives 1500, and an index later than the message
     * gives a negative value.
     */
    Long getMillisecondsBehind(JsonNode metric, SerializedMessage m) {
        return Optional.ofNullable(metric.get("lastIndex"))
                .or(() -> Optional.ofNullable(metric.path("messageBatch").get("lastIndex")))
                .map(JsonNode::asLong).map(IndexUtils::timestampFromIndex)
                .map(ts -> ChronoUnit.MILLIS.between(ts, Instant.ofEpochMilli(m.getTimestamp()))).orElse(null);
    }

    String getHandler(JsonNode metric) {
        return Optional.ofNullable(metric.get("handler")).map(JsonNode::asText).orElse(null);
    }

    String getPayloadType(JsonNode metric) {
        return Optional.ofNullable(metric.get("payloadType")).map(JsonNode::asText).orElse(null);
    }

    /**
     * Metadata `msDuration` wins over `millisecondDuration`, and only then is the payload's
     * `nanosecondDuration` used, rounded to the nearest millisecond, e.g. 2,600,000 ns becomes 3.
     */
    Long getMillisecondDuration(JsonNode metric, Metadata metadata) {
        return Stream.of("msDuration", "millisecondDuration")
                .map(metadata::get).filter(Objects::nonNull).map(Long::parseLong).findFirst()
                .or(() -> Optional.ofNullable(metric.get("nanosecondDuration")).map(s -> Math.round(s.asLong() / 1000000.0)))
                .orElse(null);
    }

    // derived from the metric's timestamp when a duration is known, else taken from the metadata
    Long getServerMsDuration(JsonNode metric, SerializedMessage m) {
        // Example: message timestamp 10,000, duration 200 and metric timestamp 9,900 give 9,900 −
        // 9,800 = 100. A metadata value that is not a number maps to null, which leaves the result
        // empty.
        return Optional.ofNullable(millisecondDuration).flatMap(millisecondDuration -> Optional
                .ofNullable(metric.get("timestamp"))
                .map(ts -> ts.asLong() - (m.getTimestamp() - millisecondDuration)))
                .or(() -> Optional.ofNullable(m.getMetadata().get("serverMsDuration")).map(d -> {
                    try {
                        return Long.valueOf(d);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                })).orElse(null);
    }

    /**
     * Returns the segment node as-is, without converting it, so any JSON shape is stored.
     */
    JsonNode getSegmentRange(JsonNode metric) {
        return Optional.ofNullable(metric.get("segment"))
                .or(() -> Optional.ofNullable(metric.path("messageBatch").get("segment"))).orElse(null);
    }

    /**
     * Same fallback scheme as `getSize`, but the top level is followed by `eventBatch` and
     * `messageBatch` only.
     */
    Long getBytes(JsonNode metric) {
        return Optional.ofNullable(metric.get("bytes"))
                .or(() -> Optional.ofNullable(metric.path("eventBatch").get("bytes")))
                .or(() -> Optional.ofNullable(metric.path("messageBatch").get("bytes")))
                .map(JsonNode::asLong).orElse(null);
    }

    @Override
    public String getCollection() {
        return COLLECTION;
    }
}
