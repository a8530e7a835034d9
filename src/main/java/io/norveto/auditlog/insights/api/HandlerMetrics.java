/*
 * Builds per-handler metric summaries for one application from Micrometer meters, and combines two
 * such summaries. fromMeters groups meters by their "$handler" tag, takes the consumer from the
 * correlation-data consumer tag, and groups each handler's meters again by "$payload" into
 * PayloadMetrics. merge keeps this record's application, handler and consumer, and combines only
 * the payload lists, pairing entries by PayloadMetrics.id.
 */
package io.norveto.auditlog.insights.api;

import io.norveto.auditlog.insights.ApplicationId;
import io.norveto.auditlog.insights.InsightMetricsUtils;
import io.micrometer.core.instrument.Meter;

import java.beans.Transient;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;

import static io.norveto.auditlog.insights.InsightMetricsUtils.getTagValue;
import static io.norveto.auditlog.insights.InsightMetricsUtils.hasTag;
import static io.norveto.auditlog.insights.InsightMetricsUtils.mergeLists;
import static java.util.stream.Collectors.groupingBy;

@Builder(toBuilder = true)
public record HandlerMetrics(@NonNull String application, @NonNull String handler, String consumer,
                             List<PayloadMetrics> payloads) {

    /*
        Groups meters per handler, then per payload type within each handler.
     */
    public static List<HandlerMetrics> fromMeters(ApplicationId applicationId, List<Meter> meters) {
        // Meters without a "$handler" tag are dropped. groupingBy collects into a hash map, so the
        // resulting list does not follow the order of the input meters.
        return meters.stream()
                .filter(meter -> InsightMetricsUtils.hasTag(meter, "$handler"))
                .collect(groupingBy(meter -> InsightMetricsUtils.getTagValue(meter, "$handler")))
                .entrySet().stream().map(entry -> builder()
                        .application(applicationId.name())
                        .handler(entry.getKey())
                        .consumer(InsightMetricsUtils.getTagValue(entry.getValue(),
                                                                  InsightMetricsUtils.CORRELATION_DATA.getConsumerKey()))
                        .payloads(entry.getValue().stream().filter(meter -> hasTag(meter, "$payload"))
                                .collect(groupingBy(meter -> getTagValue(meter, "$payload"))).entrySet().stream()
                                .map(payload -> PayloadMetrics.fromMeters(payload.getKey(), payload.getValue()))
                                .toList())
                        .build()).toList();
    }

    public HandlerMetrics merge(HandlerMetrics next) {
        // Identity fields always come from this record, so callers should merge only records with
        // the same id; next contributes nothing but its payloads.
        return toBuilder().payloads(mergeLists(payloads, next.payloads, PayloadMetrics::merge, PayloadMetrics::id)).build();
    }

    @Transient
    public String id() {
        // The consumer may be absent, and %s then prints "null": handler "OrderHandler" in
        // application "shop" with no consumer gives "OrderHandler:shop:null".
        return "%s:%s:%s".formatted(handler, application, consumer);
    }
}
