/*
 * Property names and defaults read by the tracker configuration code through application
 * properties; the class has a private constructor and cannot be instantiated.
 */
package io.norveto.auditlog.publishers.configuration;

public final class AuditlogConstants {

    public static final String AUDITLOG_INGEST_ENABLED = "AUDITLOG_INGEST_ENABLED";
    /**
     * The upper-cased message type name is appended to form a per-type switch, e.g. CUSTOM reads
     * AUDITLOG_INGEST_CUSTOM.
     */
    public static final String AUDITLOG_INGEST_PREFIX = "AUDITLOG_INGEST_";
    public static final String AUDITLOG_RESET_TO_TRANSITION_TIME = "AUDITLOG_RESET_TO_TRANSITION_TIME";
    public static final String AUDITLOG_SEED_LOCAL_ISSUES = "AUDITLOG_SEED_LOCAL_ISSUES";
    public static final String AUDITLOG_QUERY_MODE = "AUDITLOG_QUERY_MODE";
    public static final String TARGET_NAMESPACE = "TARGET_NAMESPACE";
    public static final String TRANSITION_TIME = "TRANSITION_TIME";

    public static final String DEFAULT_TARGET_NAMESPACE = "public";
    public static final String AUDITLOG_FETCH_SIZE_PREFIX = "AUDITLOG_FETCH_SIZE_";
    /**
     * Used when no AUDITLOG_FETCH_SIZE_ property exists for a type; local mode later caps it at
     * 200.
     */
    public static final int DEFAULT_FETCH_SIZE = 8192;
    public static final String ARG_TRANSITION_TIME = "transitionTime";
    /**
     * Read as a whole property key; its value becomes the text before the dollar sign in every
     * consumer name.
     */
    public static final String CONSUMER_NAME_PREFIX = "NORVETO_APPLICATION_NAME";

    private AuditlogConstants() {
    }
}
