/*
 * Checks that local mode drops messages sent by the monitor itself. A message is dropped when its
 * source, $clientId or $clientName matches the monitoring client, and the prefix used for that
 * match can be changed through a system property.
 */
package io.norveto.auditlog.publishers;

import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class LocalIngestionPolicyTest {

    /**
     * Builds a message with only a source and the two client metadata entries set.
     */
    private static boolean include(String source, String clientId, String clientName) {
        Metadata metadata = Metadata.empty().with("$clientId", clientId, "$clientName", clientName);
        return LocalIngestionPolicy.include(SerializedMessage.builder().source(source).metadata(metadata).build());
    }

    @Test
    void dropsTheMonitorsOwnMessagesOnlyInLocalMode() {
        // Outside local mode nothing is dropped, even the monitor's own source.
        assertThat(include("dev-auditlog", null, null)).isTrue();
        System.setProperty("AUDITLOG_LOCAL", "true");
        try {
            // In local mode a match in any one of source, client id or client name drops the
            // message.
            assertThat(include("dev-auditlog", null, null)).isFalse();
            assertThat(include(null, "dev-auditlog", null)).isFalse();
            assertThat(include(null, null, "dev-auditlog")).isFalse();
            // A source that only starts with the monitor name, and ordinary client names, are
            // kept.
            assertThat(include("dev-auditlog-2", "billing", "billing")).isTrue();
            // A message with none of these set is kept.
            assertThat(include(null, null, null)).isTrue();
            // With a custom prefix, the source dev-auditlog is kept and clientId "monitor" is
            // dropped; the client name dev-auditlog is still dropped.
            System.setProperty("AUDITLOG_MONITORING_CLIENT_PREFIX", "monitor");
            assertThat(include("dev-auditlog", null, null)).isTrue();
            assertThat(include(null, "monitor", null)).isFalse();
            assertThat(include(null, null, "dev-auditlog")).isFalse();
        } finally {
            System.clearProperty("AUDITLOG_LOCAL");
            System.clearProperty("AUDITLOG_MONITORING_CLIENT_PREFIX");
        }
    }
}
