/*
 * Builds tracking configurations from application properties. For one message type,
 * buildConfigurations computes a single index range, enabled flag, consumer name, fetch size and
 * namespace, then emits one configuration, or one per listed topic for CUSTOM.
 * buildAllConfigurations repeats this for every type except DOCUMENT and NOTIFICATION; in local
 * mode it copies the result once per source namespace. Ids encode namespace, type, topic and mode,
 * so the same inputs give the same ids.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.common.MessageType;
import io.norveto.sdk.configuration.ApplicationProperties;

import java.time.Instant;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import static io.norveto.auditlog.publishers.configuration.AuditlogConstants.AUDITLOG_FETCH_SIZE_PREFIX;
import static io.norveto.auditlog.publishers.configuration.AuditlogConstants.AUDITLOG_INGEST_ENABLED;
import static io.norveto.auditlog.publishers.configuration.AuditlogConstants.AUDITLOG_INGEST_PREFIX;
import static io.norveto.auditlog.publishers.configuration.AuditlogConstants.DEFAULT_FETCH_SIZE;
import static io.norveto.auditlog.publishers.configuration.AuditlogConstants.DEFAULT_TARGET_NAMESPACE;
import static io.norveto.auditlog.publishers.configuration.AuditlogConstants.TARGET_NAMESPACE;

public class TrackingConfigurationBuilder {

    private final IndexRangeCalculator indexRangeCalculator;

    public TrackingConfigurationBuilder(IndexRangeCalculator indexRangeCalculator) {
        this.indexRangeCalculator = indexRangeCalculator;
    }

    public List<TrackingConfiguration> buildConfigurations(
            MessageType messageType, boolean backfill, Instant transitionTime) {
        // Computed once and shared by every configuration of this type, including every custom
        // topic.
        IndexRange indexRange = indexRangeCalculator.calculateRange(messageType, backfill, transitionTime);
        boolean enabled = isIngestEnabled(messageType);
        // Must follow the range calculation, because backfill consumer names embed the range's
        // upper bound.
        String consumerName = buildConsumerName(indexRange, backfill);
        // The key uses the upper-cased enum name, e.g. AUDITLOG_FETCH_SIZE_CUSTOM, and falls back
        // to 8192.
        int fetchSize = ApplicationProperties.getIntegerProperty(
                AUDITLOG_FETCH_SIZE_PREFIX + messageType.name().toUpperCase(), DEFAULT_FETCH_SIZE);
        String targetNamespace = ApplicationProperties.getProperty(TARGET_NAMESPACE, DEFAULT_TARGET_NAMESPACE);

        // CUSTOM can yield several configurations, or none when no topics are configured.
        if (messageType == MessageType.CUSTOM) {
            return buildCustomConfigurations(indexRange, backfill, enabled, consumerName, fetchSize, targetNamespace);
        }

        // Every other type gets exactly one configuration without a topic, so its id ends in
        // default.
        return List.of(new TrackingConfiguration(
                buildTrackingConfigurationId(messageType, null, backfill, targetNamespace),
                messageType, null, indexRange, backfill, enabled, consumerName, fetchSize, targetNamespace));
    }

    /**
     * Both the global and the per-type switch default to true, and a false in either disables the
     * type; the configuration is still built, just with enabled set to false.
     */
    public static boolean isIngestEnabled(MessageType messageType) {
        return ApplicationProperties.getBooleanProperty(AUDITLOG_INGEST_ENABLED, true)
               && ApplicationProperties.getBooleanProperty(
                AUDITLOG_INGEST_PREFIX + messageType.name().toUpperCase(), true);
    }

    public List<TrackingConfiguration> buildAllConfigurations(boolean backfill, Instant transitionTime) {
        // EnumSet streams in declaration order, so the output follows the enum order, type by
        // type.
        EnumSet<MessageType> candidates = EnumSet.complementOf(EnumSet.of(MessageType.DOCUMENT, MessageType.NOTIFICATION));

        List<TrackingConfiguration> configured = candidates.stream()
                .map(messageType -> buildConfigurations(messageType, backfill, transitionTime))
                .flatMap(List::stream)
                .toList();

        // Outside local mode the configurations are returned as built, all pointing at the target
        // namespace.
        if (!ApplicationProperties.getBooleanProperty("AUDITLOG_LOCAL", false)) {
            return configured;
        }

        // In local mode, duplicate every configuration for each source namespace
        String own = ApplicationProperties.getProperty("NORVETO_NAMESPACE", "_norveto_monitoring");
        // Source namespaces fall back to the target namespace; a value of " a, b,,a " yields a and
        // b after trimming, dropping empty entries and removing duplicates.
        return Arrays.stream(ApplicationProperties
                        .getProperty("AUDITLOG_SOURCE_NAMESPACES",
                                     ApplicationProperties.getProperty(TARGET_NAMESPACE, DEFAULT_TARGET_NAMESPACE))
                        .split(","))
                .map(String::trim)
                .filter(n -> !n.isEmpty())
                .distinct()
                .flatMap(namespace -> {
                    // A listed namespace equal to the own namespace, which defaults to
                    // _norveto_monitoring, aborts the whole build instead of being skipped.
                    if (namespace.equals(own)) {
                        throw new IllegalArgumentException("Monitoring cannot ingest its own namespace");
                    }
                    // Each copy gets its own id and namespace but keeps the range, flags and
                    // consumer name, and its fetch size is capped at 200, so 8192 becomes 200
                    // while 50 stays 50.
                    return configured.stream()
                            .map(c -> new TrackingConfiguration(
                                    buildTrackingConfigurationId(c.messageType(), c.topic(), c.backfill(), namespace),
                                    c.messageType(), c.topic(), c.indexRange(), c.backfill(), c.enabled(),
                                    c.consumerName(), Math.min(c.fetchSize(), 200), namespace));
                })
                .toList();
    }

    private List<TrackingConfiguration> buildCustomConfigurations(
            IndexRange indexRange,
            boolean backfill,
            boolean enabled,
            String consumerName,
            int fetchSize,
            String targetNamespace) {

        List<String> customTopics = getCustomTopics();

        // One configuration per topic, all sharing the same range, consumer name and fetch size.
        return customTopics.stream()
                .map(topic -> new TrackingConfiguration(
                        buildTrackingConfigurationId(MessageType.CUSTOM, topic, backfill, targetNamespace),
                        MessageType.CUSTOM, topic, indexRange, backfill, enabled, consumerName, fetchSize,
                        targetNamespace))
                .toList();
    }

    private String buildConsumerName(IndexRange indexRange, boolean backfill) {
        // Backfill consumers are keyed by the maximum index in base 36, e.g. 1295 becomes zz, so
        // different transition times give different consumers, while all live trackers share one
        // name. A backfill range always has a maximum here, because the calculator rejects a null
        // time.
        String consumerTypeId = backfill
                ? "backfill-" + Long.toString(indexRange.getMaxIndex(), 36)
                : "live";

        // Throws when the consumer name property is missing; otherwise the result has the form
        // value$live or value$backfill-zz.
        return "%s$%s".formatted(
                ApplicationProperties.requireProperty(AuditlogConstants.CONSUMER_NAME_PREFIX),
                consumerTypeId);
    }

    private TrackingConfigurationId buildTrackingConfigurationId(
            MessageType messageType,
            String topic,
            boolean backfill,
            String targetNamespace) {

        // A missing or blank topic becomes default; any character other than a letter, digit, dot,
        // underscore or hyphen becomes an underscore, so a/b c gives a_b_c.
        String suffix = topic == null || topic.isBlank()
                ? "default"
                : topic.replaceAll("[^A-Za-z0-9._-]", "_");
        String mode = backfill ? "backfill" : "live";
        // For example, namespace public, type CUSTOM, topic orders and live mode give
        // tracker:public:custom:orders:live.
        return new TrackingConfigurationId(
                "tracker:%s:%s:%s:%s".formatted(targetNamespace, messageType.name().toLowerCase(), suffix, mode));
    }

    // Parses a comma-separated topic list, optionally wrapped in brackets and with quoted entries
    private List<String> getCustomTopics() {
        // A missing or blank property yields an empty list.
        return Stream.ofNullable(ApplicationProperties.getProperty("AUDITLOG_CUSTOM_TOPICS"))
                .map(String::trim)
                .filter(topics -> !topics.isBlank())
                .map(topics -> {
                    // Only one outer pair of brackets is removed, so [a, 'b'] becomes a, 'b'
                    // before splitting.
                    if (topics.startsWith("[") && topics.endsWith("]") && topics.length() >= 2) {
                        return topics.substring(1, topics.length() - 1);
                    }
                    return topics;
                })
                .flatMap(topics -> Arrays.stream(topics.split(",")))
                .map(String::trim)
                .map(topic -> {
                    // Matching single or double quotes around an entry are stripped once and the
                    // inside is trimmed, so " x " yields x, while mismatched quotes stay. Blank
                    // entries are then dropped, and duplicates are removed keeping the first
                    // occurrence.
                    if (topic.length() >= 2
                        && ((topic.startsWith("\"") && topic.endsWith("\""))
                            || (topic.startsWith("'") && topic.endsWith("'")))) {
                        return topic.substring(1, topic.length() - 1).trim();
                    }
                    return topic;
                })
                .filter(topic -> !topic.isBlank())
                .distinct()
                .toList();
    }

}
