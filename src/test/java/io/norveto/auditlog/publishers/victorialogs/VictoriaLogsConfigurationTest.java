/*
 * Pins the VictoriaLogs configuration's defaults, its query-mode parsing and its endpoint URLs,
 * plus the URI helpers the endpoints are built with. The builder fills in defaults at build time
 * and refuses a blank query URL. Each query mode combines two flags: whether queries run and
 * whether they are logged.
 */
package io.norveto.auditlog.publishers.victorialogs;

import io.norveto.auditlog.publishers.UriPathUtils;
import io.norveto.auditlog.publishers.victorialogs.VictoriaLogsConfiguration.VictoriaLogsMode;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class VictoriaLogsConfigurationTest {

    @Test
    void appliesDefaultsAndRequiresBothUrls() {
        var configuration = VictoriaLogsConfiguration.builder().ingestUrl("http://in:1").queryUrl("http://q:2").build();

        assertThat(configuration.queryMode()).isEqualTo(VictoriaLogsMode.ENABLED);
        assertThat(configuration.messageField()).isEqualTo("_msg");
        assertThat(configuration.timeField()).isEqualTo("indexTimestamp");
        assertThat(configuration.streamFields()).containsExactly(
                "fzc.logCategory", "messageType", "metadata.$applicationId", "metadata.$topic", "simpleType");
        assertThat(configuration.ingestUser()).isEmpty();
        assertThat(configuration.projectId()).isNull();
        // Empty stream fields and a blank time field fall back to the defaults rather than being
        // kept.
        assertThat(configuration.toBuilder().streamFields(List.of()).timeField(" ").build().streamFields())
                .isEqualTo(configuration.streamFields());
        // The URLs are checked when building, so a blank one fails before any configuration
        // exists.
        assertThatThrownBy(() -> configuration.toBuilder().queryUrl(" ").build()).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void parsesQueryModes() {
        // A missing value means ENABLED, names match regardless of case, and log is accepted as
        // DISABLED_LOG.
        assertThat(VictoriaLogsMode.fromPropertyValue(null)).isEqualTo(VictoriaLogsMode.ENABLED);
        assertThat(VictoriaLogsMode.fromPropertyValue("Enabled_Log")).isEqualTo(VictoriaLogsMode.ENABLED_LOG);
        assertThat(VictoriaLogsMode.fromPropertyValue("log")).isEqualTo(VictoriaLogsMode.DISABLED_LOG);
        assertThat(VictoriaLogsMode.fromPropertyValue("disabled")).isEqualTo(VictoriaLogsMode.DISABLED);
        // ENABLED runs queries without logging, and DISABLED does neither.
        assertThat(List.of(VictoriaLogsMode.values())).filteredOn(VictoriaLogsMode::isExecutionEnabled)
                .containsExactly(VictoriaLogsMode.ENABLED, VictoriaLogsMode.ENABLED_LOG);
        assertThat(List.of(VictoriaLogsMode.values())).filteredOn(VictoriaLogsMode::isLoggingEnabled)
                .containsExactly(VictoriaLogsMode.ENABLED_LOG, VictoriaLogsMode.DISABLED_LOG);
        assertThatThrownBy(() -> VictoriaLogsMode.fromPropertyValue("sometimes"))
                .hasMessage("Unsupported AUDITLOG_QUERY_MODE: sometimes");
    }

    @Test
    void buildsEndpointUrlsUnderTheBaseUrls() {
        var configuration = VictoriaLogsConfiguration.builder().ingestUrl("http://in:1/vl").queryUrl("http://q:2/").build();

        // The /vl base path is kept and the endpoint is appended after it; the trailing slash of
        // the query base is not doubled.
        assertThat(configuration.getIngestUri()).hasToString("http://in:1/vl/insert/jsonline");
        assertThat(configuration.getForceFlushUri()).hasToString("http://in:1/vl/internal/force_flush");
        assertThat(configuration.getQueryUri()).hasToString("http://q:2/select/logsql/query");
        assertThat(configuration.getStatsQueryUri()).hasToString("http://q:2/select/logsql/stats_query");
        assertThat(configuration.getFieldValuesUri()).hasToString("http://q:2/select/logsql/field_values");
    }

    @Test
    void uriPathUtilsJoinWithOneSlash() {
        assertThat(UriPathUtils.normalizeBaseUri("http://h:1")).hasToString("http://h:1/");
        // The trailing slash goes on the path, before the query string.
        assertThat(UriPathUtils.normalizeBaseUri("http://h/a?x=1")).hasToString("http://h/a/?x=1");
        // Leading slashes are stripped so //b/c stays under the base; resolved as is, //b would be
        // read as a host.
        assertThat(UriPathUtils.resolve(UriPathUtils.normalizeBaseUri("http://h/a/"), "//b/c")).hasToString("http://h/a/b/c");
        // Repeated slashes at the join collapse to one, and a null base yields a path from the
        // root.
        assertThat(UriPathUtils.appendPath("/insert//", "/jsonline")).isEqualTo("/insert/jsonline");
        assertThat(UriPathUtils.appendPath(null, "x")).isEqualTo("/x");
    }
}
