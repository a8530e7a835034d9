/*
 * Turns the meters of an InsightMetricsRegistry into one metrics window per application, then
 * combines and coarsens those windows for storage. fromRegistry groups meters by ApplicationId and
 * builds consumer and handler lists for each group over the registry's start and end. merge folds
 * another snapshot's consumer and handler lists into this one. The bin methods widen the window to
 * a unit or period boundary. getCollection then picks the target collection from the resulting
 * window length. getId combines an encoded name with both bounds, so equal windows of one
 * application share an id.
 */
package io.norveto.auditlog.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.io.BaseEncoding;

import io.norveto.auditlog.insights.ApplicationId;
import io.norveto.auditlog.insights.InsightMetricsRegistry;
import io.norveto.auditlog.insights.InsightMetricsUtils;
import io.norveto.common.search.SearchExclude;
import io.norveto.common.serialization.Revision;
import io.norveto.sdk.common.ClientUtils;
import io.norveto.sdk.persisting.search.Searchable;
import io.norveto.sdk.tracking.handling.HandleDocument;
import io.micrometer.core.instrument.Meter;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@ToString
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@SuperBuilder(toBuilder = true)
@Jacksonized
@Revision(1)
@Searchable(collection = ApplicationMetrics.APPLICATION_MINUTE, timestampPath = "start", endPath = "end")
public class ApplicationMetrics implements MergesTrackerStats {

    /**
     * Target collections by window length, as chosen in getCollection: one minute, 15 minutes, one
     * hour and one day.
     */
    public static final String APPLICATION_MINUTE = "$applicationMetrics";
    public static final String APPLICATION_QUARTER_HOUR = "$application_quarterHour";
    public static final String APPLICATION_HOUR = "$application_hour";
    public static final String APPLICATION_DAY = "$application_day";

    /**
     * Base32 encoding of the application name, used as the first segment of {@link #getId()}.
     */
    private static final BaseEncoding NAME_ENCODER = BaseEncoding.base32().lowerCase().omitPadding();

    @NonNull String application;
    String applicationId;
    /**
     * Window bounds; getId, getWindow and getCollection all read them, so both must be set.
     */
    @SearchExclude @NonNull Instant start, end;
    List<ConsumerMetrics> consumers;
    List<HandlerMetrics> handlers;

    /**
     * Each meter lands in the group of the ApplicationId built from its id, and each group becomes
     * one window spanning the registry's start to end.
     */
    public static List<ApplicationMetrics> fromRegistry(InsightMetricsRegistry registry) {
        return registry.getDelegate().getMeters().stream()
                .collect(Collectors.groupingBy(meter -> new ApplicationId(meter.getId())))
                .entrySet().stream()
                .map(e -> fromMeters(e.getKey(), e.getValue(), registry.getStart(), registry.getEnd()))
                .toList();
    }

    /**
     * Builds a metric window from the meters belonging to a single {@link ApplicationId}.
     */
    private static ApplicationMetrics fromMeters(ApplicationId applicationId, List<Meter> meters, Instant start, Instant end) {
        // Consumers also receive the window end, while handlers are built from the meters alone.
        return ApplicationMetrics.builder()
                .application(applicationId.name())
                .applicationId(applicationId.id())
                .start(start)
                .end(end)
                .consumers(ConsumerMetrics.fromMeters(applicationId, meters, end))
                .handlers(HandlerMetrics.fromMeters(applicationId, meters))
                .build();
    }

    /**
     * Consumers without an observedAt get this window's current end. The bin methods call this
     * before replacing start and end, so the pre-binning end is kept.
     */
    private ApplicationMetrics withObservedConsumerWindows() {
        return toBuilder()
                .consumers(consumers.stream()
                                   .map(c -> c.getTrackerSummary().getObservedAt() != null ? c
                                           : c.toBuilder()
                                                   .trackerSummary(c.getTrackerSummary().toBuilder()
                                                                           .observedAt(end)
                                                                           .build())
                                                   .build())
                                   .toList())
                .build();
    }

    @HandleDocument(APPLICATION_MINUTE)
    public ApplicationMetrics merge(ApplicationMetrics next) {
        // Only the lists change: application, id, start and end stay those of this snapshot, and
        // each list pair is combined using the element type's merge and id functions.
        return toBuilder()
                .consumers(InsightMetricsUtils.mergeLists(consumers, next.consumers, ConsumerMetrics::merge, ConsumerMetrics::id))
                .handlers(InsightMetricsUtils.mergeLists(handlers, next.handlers, HandlerMetrics::merge, HandlerMetrics::id))
                .build();
    }

    /**
     * Example: start 10:07:30 with HOURS, if truncation cuts to the hour, gives 10:00 to 11:00.
     * The window is exactly one unit long, and DAYS count as 24 hours.
     */
    public ApplicationMetrics bin(ChronoUnit unit) {
        Instant start = ClientUtils.truncate(this.start, unit);
        return withObservedConsumerWindows().toBuilder()
                .start(start)
                .end(start.plus(Duration.of(1, unit)))
                .build();
    }

    /**
     * Example: MINUTE_OF_HOUR with period 15 and start 10:37:20 gives a base of 10:37. Here units
     * is 37, and 37 / 15 * 15 is 30, so the window is 10:30 to 10:45 UTC. Integer division floors
     * the field value to a multiple of period.
     */
    public ApplicationMetrics bin(ChronoField field, long period) {
        var baseLowerBound = ClientUtils.truncate(this.start.atOffset(ZoneOffset.UTC), field.getBaseUnit());
        int units = baseLowerBound.get(field);
        var start = baseLowerBound.with(field, units / period * period);
        return withObservedConsumerWindows().toBuilder()
                .start(start.toInstant())
                .end(start.plus(period, field.getBaseUnit()).toInstant())
                .build();
    }

    @JsonIgnore
    public String getId() {
        // The form is encodedName.startMillis.endMillis, for example a 10:00–11:00 bin yields the
        // two epoch-millisecond values after the encoded name.
        return "%s.%s.%s".formatted(getEncodedApplication(), start.toEpochMilli(), end.toEpochMilli());
    }

    @Override
    public Collection<? extends HasTrackerStats> trackerStats() {
        // The consumer list is the source of tracker stats for MergesTrackerStats.
        return consumers;
    }

    @JsonIgnore
    public Duration getWindow() {
        return Duration.between(start, end);
    }

    /**
     * Resolves the collection this snapshot belongs to based on its window duration: minute windows target
     * {@link #APPLICATION_MINUTE}, larger windows the corresponding roll-up collection.
     */
    @JsonIgnore
    public String getCollection() {
        // Minutes are truncated and cast to int. A 15-minute window maps to the quarter-hour
        // collection, while a 2-minute or 30-minute window throws.
        return switch ((int) getWindow().toMinutes()) {
            case 1 -> APPLICATION_MINUTE;
            case 15 -> APPLICATION_QUARTER_HOUR;
            case 60 -> APPLICATION_HOUR;
            case 24 * 60 -> APPLICATION_DAY;
            default -> throw new IllegalStateException("Unsupported metrics window: " + getWindow());
        };
    }

    @JsonIgnore
    @Getter(lazy = true) String encodedApplication = NAME_ENCODER.encode(getApplication().getBytes());
}
