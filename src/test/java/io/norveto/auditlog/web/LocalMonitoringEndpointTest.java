/*
 * Tests the static level(line, stream) helper, which picks a log level for a line of process
 * output. The first level word standing alone in the line wins, with WARNING folded to WARN and
 * FATAL to ERROR. A line without such a word falls back to its stream.
 */
package io.norveto.auditlog.web;

import org.junit.jupiter.api.Test;

import static io.norveto.auditlog.web.LocalMonitoringEndpoint.level;
import static org.assertj.core.api.Assertions.assertThat;

class LocalMonitoringEndpointTest {

    @Test
    void takesTheFirstLevelWordAndFoldsWarningAndFatal() {
        // DEBUG comes first and wins over the later ERROR. A trailing colon still counts as
        // standing alone, and a tab counts as a separator.
        assertThat(level("2026-12-01 10:00:00 DEBUG [main] ERROR: later", "stderr")).isEqualTo("DEBUG");
        assertThat(level("WARNING: low balance", null)).isEqualTo("WARN");
        assertThat(level("FATAL db gone", "stdout")).isEqualTo("ERROR");
        assertThat(level("TRACE\tentering", "stdout")).isEqualTo("TRACE");
    }

    @Test
    void fallsBackToTheStreamWhenNoLevelStandsAlone() {
        // With no standalone level word, stderr gives ERROR and stdout or null gives INFO.
        assertThat(level("INFORMATION only", "stderr")).isEqualTo("ERROR");
        // ERROR joined to = and a number is not a standalone word.
        assertThat(level("code=ERROR:42", "stdout")).isEqualTo("INFO");
        // Neither is ERROR inside brackets.
        assertThat(level("[ERROR] in brackets", null)).isEqualTo("INFO");
        // WARN as the last word of the line is not taken either, so the line falls back to INFO.
        assertThat(level("ends with WARN", "stdout")).isEqualTo("INFO");
    }
}
