/*
 * Turns a batch of Micrometer meters into one ConsumerMetrics record per consumer and message
 * type. Each record holds a ConsumerTrackerSummary built from per-tracker TrackerMetrics.
 * fromMeters groups the meters and reads their tags and gauges through InsightMetricsUtils. merge
 * folds a later record with the same id into this one. The custom Jackson builder also reads an
 * older form that lists trackers, and derives a summary from them when none is given.
 */
package io.norveto.auditlog.insights.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.norveto.auditlog.insights.ApplicationId;
import io.norveto.auditlog.insights.InsightMetricsUtils;
import io.norveto.common.MessageType;
import io.norveto.common.search.SearchExclude;
import io.micrometer.core.instrument.Meter;

import java.beans.Transient;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import static io.norveto.auditlog.insights.InsightMetricsUtils.CORRELATION_DATA;
import static java.util.stream.Collectors.groupingBy;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ConsumerMetrics.ConsumerMetricsBuilder.class)
public class ConsumerMetrics implements MergesTrackerStats {
    @NonNull
    String application;
    String applicationId;
    @NonNull
    String consumer;
    MessageType messageType;
    String topic;
    /**
     * Null when the group has no tracker.lastRead gauge value.
     */
    @SearchExclude
    Instant lastRead;
    /**
     * build() fills this from the legacy trackers when it is absent, so JSON without a summary
     * still passes the null check.
     */
    @NonNull
    ConsumerTrackerSummary trackerSummary;

    /**
     * Builds one entry per consumer and message type, e.g. consumer "billing" with EVENT meters
     * forms group "billing EVENT". Meters lacking the consumer tag are dropped. Topic comes from
     * the group's first meter that has one, and trackers are split by the tracker tag.
     */
    public static List<ConsumerMetrics> fromMeters(ApplicationId applicationId, List<Meter> meters, Instant observedAt) {
        // The grouping key uses each meter's own message type, so one consumer with two message
        // types yields two records. The group-level getTagValue call further down then reads a
        // consumer tag that every meter in the group shares.
        return meters.stream()
                .filter(m -> InsightMetricsUtils.hasTag(m, CORRELATION_DATA.getConsumerKey()))
                .collect(groupingBy(m -> "%s %s".formatted(
                        InsightMetricsUtils.getTagValue(m, CORRELATION_DATA.getConsumerKey()),
                        InsightMetricsUtils.getMessageType(List.of(m)))))
                .values().stream().map(consumerMeters -> builder()
                        .application(applicationId.name())
                        .applicationId(applicationId.id())
                        .consumer(InsightMetricsUtils.getTagValue(consumerMeters, CORRELATION_DATA.getConsumerKey()))
                        .messageType(InsightMetricsUtils.getMessageType(consumerMeters))
                        .topic(InsightMetricsUtils.getTagValue(consumerMeters, "topic"))
                        .lastRead(Optional.ofNullable(InsightMetricsUtils.gaugeLong(consumerMeters, "tracker.lastRead"))
                                          .map(Instant::ofEpochMilli).orElse(null))
                        .trackerSummary(ConsumerTrackerSummary.fromTrackers(consumerMeters.stream()
                                                                                    .filter(trackerMeter -> InsightMetricsUtils.hasTag(
                                                                                            trackerMeter,
                                                                                            CORRELATION_DATA.getTrackerKey()))
                                                                                    .collect(groupingBy(
                                                                                            trackerMeter -> InsightMetricsUtils.getTagValue(
                                                                                                    trackerMeter,
                                                                                                    CORRELATION_DATA.getTrackerKey())))
                                                                                    .entrySet().stream()
                                                                                    .map(e -> TrackerMetrics.fromMeters(e.getKey(), e.getValue()))
                                                                                    .toList(), observedAt))
                        .build()).toList();
    }

    /**
     * toBuilder keeps this record's identity fields and ignores those of next. Only lastRead,
     * which becomes the later of the two, and the merged tracker summary change.
     */
    public ConsumerMetrics merge(ConsumerMetrics next) {
        return toBuilder()
                .lastRead(InsightMetricsUtils.max(lastRead, next.lastRead))
                .trackerSummary(trackerSummary.merge(next.trackerSummary))
                .build();
    }

    @Transient
    public String id() {
        // Null fields print as "null", so a consumer "billing" in application "orders" with EVENT
        // and no topic gets the id "billing:orders:EVENT:null".
        return "%s:%s:%s:%s".formatted(consumer, application, messageType, topic);
    }

    @Override
    public Collection<? extends HasTrackerStats> trackerStats() {
        // Exposes only the combined summary, never the individual trackers.
        return List.of(trackerSummary);
    }

    /**
     * The empty prefix lets Jackson call the Lombok builder methods by their bare property names,
     * such as application(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class ConsumerMetricsBuilder {
        /**
         * Defaults to empty, so a build with neither trackers nor a summary still gets a summary,
         * derived from no trackers.
         */
        private List<TrackerMetrics> legacyTrackers = List.of();

        // Accepts the older serialized form that stored the individual trackers
        @JsonProperty("trackers")
        public ConsumerMetricsBuilder trackers(List<TrackerMetrics> trackers) {
            // A JSON null for trackers is treated the same as an empty list.
            this.legacyTrackers = trackers == null ? List.of() : trackers;
            return this;
        }

        // Without an explicit summary, one is derived from the legacy trackers
        public ConsumerMetrics build() {
            // The legacy path passes null as the observation time to fromTrackers, because this
            // builder has no observedAt.
            return new ConsumerMetrics(
                    application,
                    applicationId,
                    consumer,
                    messageType,
                    topic,
                    lastRead,
                    trackerSummary == null ? ConsumerTrackerSummary.fromTrackers(legacyTrackers, null) : trackerSummary);
        }
    }
}
