/*
 * Holds the settings for sending audit records to a VictoriaLogs server and querying them back.
 * The settings are built through the Lombok builder or from application properties. The compact
 * constructor checks both URLs and fills defaults for every other optional value. Endpoint URIs
 * are derived on demand by joining a normalized base URL with a base path and a fixed endpoint
 * name. Those URIs are then packed into separate ingest and query client configurations.
 */
package io.norveto.auditlog.publishers.victorialogs;

import io.norveto.auditlog.publishers.UriPathUtils;
import io.norveto.sdk.configuration.ApplicationProperties;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.Builder;

import org.jspecify.annotations.NonNull;

/** Immutable VictoriaLogs runtime configuration. */
@Builder(toBuilder = true)
public record VictoriaLogsConfiguration(
        VictoriaLogsMode queryMode,
        String ingestUrl,
        String queryUrl,
        String ingestUser,
        String ingestCredential,
        String queryUser,
        String queryCredential,
        boolean ingestDebug,
        boolean forceFlushAllowed,
        Integer projectId,
        String messageField,
        List<String> streamFields,
        String timeField,
        String insertBasePath,
        String logsqlBasePath,
        String internalBasePath
) {
    /**
     * The constructor applies these base paths when a value is null or blank.
     * fromApplicationProperties never sets them, so that route always gets these defaults.
     */
    private static final String DEFAULT_INSERT_BASE_PATH = "/insert";
    private static final String DEFAULT_LOGSQL_PATH = "/select/logsql";
    private static final String DEFAULT_INTERNAL_BASE_PATH = "/internal";
    private static final String DEFAULT_MESSAGE_FIELD = "_msg";
    /**
     * Used when the stream field list is null or empty. This includes a VL_STREAM_FIELDS value
     * made only of commas.
     */
    private static final List<String> DEFAULT_STREAM_FIELDS =
            List.of("fzc.logCategory", "messageType", "metadata.$applicationId", "metadata.$topic", "simpleType");
    private static final String DEFAULT_TIME_FIELD = "indexTimestamp";

    /**
     * Runs for builder(), toBuilder() and direct construction alike, so every instance has both
     * URLs set and non-null strings. A missing or blank URL throws IllegalStateException.
     */
    public VictoriaLogsConfiguration {
        queryMode = queryMode == null ? VictoriaLogsMode.ENABLED : queryMode;
        if (ingestUrl == null || ingestUrl.isBlank()) {
            throw new IllegalStateException("ingestUrl is required");
        }
        if (queryUrl == null || queryUrl.isBlank()) {
            throw new IllegalStateException("queryUrl is required");
        }
        // Only null becomes an empty string here. A blank user or credential is kept as given,
        // unlike the field and path values below.
        ingestUser = defaultString(ingestUser);
        ingestCredential = defaultString(ingestCredential);
        queryUser = defaultString(queryUser);
        queryCredential = defaultString(queryCredential);
        messageField = defaultConfiguredString(messageField, DEFAULT_MESSAGE_FIELD);
        timeField = defaultConfiguredString(timeField, DEFAULT_TIME_FIELD);
        // List.copyOf detaches the record from the caller's list and rejects null elements with a
        // NullPointerException.
        streamFields = streamFields == null || streamFields.isEmpty()
                ? DEFAULT_STREAM_FIELDS
                : List.copyOf(streamFields);
        insertBasePath = defaultPath(insertBasePath, DEFAULT_INSERT_BASE_PATH);
        logsqlBasePath = defaultPath(logsqlBasePath, DEFAULT_LOGSQL_PATH);
        internalBasePath = defaultPath(internalBasePath, DEFAULT_INTERNAL_BASE_PATH);
    }

    /**
     * Reads AUDITLOG_QUERY_MODE, then the VL_* keys. Missing users and credentials fall back to
     * empty strings. Empty fallbacks for the field names are replaced again by the constructor's
     * defaults.
     */
    public static VictoriaLogsConfiguration fromApplicationProperties() {
        VictoriaLogsMode queryMode = VictoriaLogsMode.fromPropertyValue(
                ApplicationProperties.getProperty("AUDITLOG_QUERY_MODE", VictoriaLogsMode.ENABLED.value));
        return VictoriaLogsConfiguration.builder()
                .queryMode(queryMode)
                .ingestUrl(ApplicationProperties.requireProperty("VL_INGEST_URL"))
                .queryUrl(ApplicationProperties.requireProperty("VL_QUERY_URL"))
                .ingestUser(ApplicationProperties.getProperty("VL_INGEST_USER", ""))
                .ingestCredential(ApplicationProperties.getProperty("VL_INGEST_CREDENTIAL", ""))
                .queryUser(ApplicationProperties.getProperty("VL_QUERY_USER", ""))
                .queryCredential(ApplicationProperties.getProperty("VL_QUERY_CREDENTIAL", ""))
                .ingestDebug(ApplicationProperties.getBooleanProperty("VL_INGEST_DEBUG", false))
                .forceFlushAllowed(ApplicationProperties.getBooleanProperty("VL_INGEST_FORCE_FLUSH_ALLOWED", false))
                .projectId(ApplicationProperties.getIntegerProperty("VL_PROJECT_ID"))
                .messageField(ApplicationProperties.getProperty("VL_MESSAGE_FIELD", DEFAULT_MESSAGE_FIELD))
                .streamFields(readStreamFields())
                .timeField(ApplicationProperties.getProperty("VL_TIME_FIELD", DEFAULT_TIME_FIELD))
                .build();
    }

    /**
     * Overrides the record's generated toString so both credentials print as <redacted>. Users and
     * URLs still print verbatim. Any new component must be added here by hand.
     */
    @Override
    public @NonNull String toString() {
        return "VictoriaLogsConfiguration["
               + "queryMode=" + queryMode + ", "
               + "ingestUrl=" + ingestUrl + ", "
               + "queryUrl=" + queryUrl + ", "
               + "ingestUser=" + ingestUser + ", "
               + "ingestCredential=<redacted>, "
               + "queryUser=" + queryUser + ", "
               + "queryCredential=<redacted>, "
               + "ingestDebug=" + ingestDebug + ", "
               + "forceFlushAllowed=" + forceFlushAllowed + ", "
               + "projectId=" + projectId + ", "
               + "messageField=" + messageField + ", "
               + "streamFields=" + streamFields + ", "
               + "timeField=" + timeField + ", "
               + "insertBasePath=" + insertBasePath + ", "
               + "logsqlBasePath=" + logsqlBasePath + ", "
               + "internalBasePath=" + internalBasePath + "]";
    }

    /**
     * Each mode is a pair of flags. ENABLED means execute without logging, ENABLED_LOG means
     * execute and log, DISABLED means neither, and DISABLED_LOG means log only.
     */
    public enum VictoriaLogsMode {
        ENABLED("enabled"),
        ENABLED_LOG("enabled_log"),
        DISABLED("disabled"),
        DISABLED_LOG("disabled_log");

        private final String value;

        VictoriaLogsMode(String value) {
            this.value = value;
        }

        boolean isExecutionEnabled() {
            return this == ENABLED || this == ENABLED_LOG;
        }

        boolean isLoggingEnabled() {
            return this == ENABLED_LOG || this == DISABLED_LOG;
        }

        /**
         * Null or blank gives ENABLED. Any casing of "log" gives DISABLED_LOG. Otherwise the value
         * is matched case-insensitively, so "Enabled_Log" gives ENABLED_LOG and "on" throws
         * IllegalStateException.
         */
        static VictoriaLogsMode fromPropertyValue(String raw) {
            if (raw == null || raw.isBlank()) {
                return ENABLED;
            }
            if ("log".equalsIgnoreCase(raw)) {
                return DISABLED_LOG;
            }
            return Arrays.stream(values())
                    .filter(mode -> mode.value.equalsIgnoreCase(raw))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Unsupported AUDITLOG_QUERY_MODE: " + raw));
        }
    }

    /**
     * Joins the normalized ingest URL with insertBasePath plus "jsonline". With defaults, the
     * appended path is built from "/insert" and "jsonline".
     */
    public URI getIngestUri() {
        return UriPathUtils.resolve(normalizedIngestBaseUri(), UriPathUtils.appendPath(insertBasePath, "jsonline"));
    }

    /**
     * The query, stats and field-values URIs all share the query base URL and logsqlBasePath. They
     * differ only in the final segment.
     */
    public URI getQueryUri() {
        return UriPathUtils.resolve(normalizedQueryBaseUri(), UriPathUtils.appendPath(logsqlBasePath, "query"));
    }

    public URI getStatsQueryUri() {
        return UriPathUtils.resolve(normalizedQueryBaseUri(), UriPathUtils.appendPath(logsqlBasePath, "stats_query"));
    }

    public URI getFieldValuesUri() {
        return UriPathUtils.resolve(normalizedQueryBaseUri(), UriPathUtils.appendPath(logsqlBasePath, "field_values"));
    }

    /**
     * Resolved against the ingest base URL, even though queryClientConfiguration also passes this
     * URI along.
     */
    public URI getForceFlushUri() {
        return UriPathUtils.resolve(normalizedIngestBaseUri(),
                UriPathUtils.appendPath(internalBasePath, "force_flush"));
    }

    /**
     * URIs are recomputed on every call, so each call reflects the record's current base paths.
     */
    VictoriaLogsClient.ClientConfiguration ingestClientConfiguration() {
        return VictoriaLogsClient.ClientConfiguration.forIngest(
                ingestUser,
                ingestCredential,
                projectId,
                ingestDebug,
                forceFlushAllowed,
                getIngestUri(),
                getForceFlushUri());
    }

    VictoriaLogsClient.ClientConfiguration queryClientConfiguration() {
        return VictoriaLogsClient.ClientConfiguration.forQuery(
                queryUser,
                queryCredential,
                projectId,
                getQueryUri(),
                getStatsQueryUri(),
                getFieldValuesUri(),
                getForceFlushUri());
    }

    /**
     * Parses and normalizes the raw URL on each call. Nothing is cached, so a bad URL fails when a
     * URI getter is used, not at construction.
     */
    URI normalizedIngestBaseUri() {
        return UriPathUtils.normalizeBaseUri(ingestUrl);
    }

    URI normalizedQueryBaseUri() {
        return UriPathUtils.normalizeBaseUri(queryUrl);
    }

    private static String defaultString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Same rule as defaultPath: blank or null takes the fallback.
     */
    private static String defaultConfiguredString(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String defaultPath(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Splits on commas, trims, and drops empty entries. For example, " a, ,b " gives [a, b]. ",,"
     * gives an empty list, which the constructor swaps for the defaults.
     */
    private static List<String> readStreamFields() {
        String raw = ApplicationProperties.getProperty("VL_STREAM_FIELDS");
        if (raw == null || raw.isBlank()) {
            return DEFAULT_STREAM_FIELDS;
        }
        return Stream.of(raw.split(","))
                .map(String::trim)
                .filter(field -> !field.isBlank())
                .toList();
    }
}
