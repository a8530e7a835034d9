/*
 * Drives VictoriaLogsClient directly against the shared replacement server, separating tests by
 * project id so one test's rows never show up in another. document() builds the smallest indexed
 * document, with the message index and index timestamp taken from one instant. The tests check the
 * overview's time bounds and which query modes actually run queries.
 */
package io.norveto.auditlog.publishers.victorialogs;

import io.norveto.auditlog.publishers.api.SearchLog;
import io.norveto.auditlog.publishers.api.SearchLogHistogram;
import io.norveto.auditlog.publishers.api.SearchLogResponse;
import io.norveto.auditlog.publishers.api.common.facets.Pagination;
import io.norveto.auditlog.publishers.api.documents.GenericLogDocument;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.auditlog.publishers.victorialogs.VictoriaLogsConfiguration.VictoriaLogsMode;
import io.norveto.common.MessageType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

import static io.norveto.common.MessageType.ERROR;
import static io.norveto.common.MessageType.EVENT;
import static org.assertj.core.api.Assertions.assertThat;

/** The client alone against the replacement in stubs/, each test in a tenant of its own. */
class VictoriaLogsClientTest {

    private static VictoriaLogsClient client(int projectId, VictoriaLogsMode mode) {
        return new VictoriaLogsClient(VictoriaLogsConfiguration.builder().queryMode(mode).projectId(projectId)
                                              .ingestUrl(ReplacementServer.url()).queryUrl(ReplacementServer.url()).build());
    }

    private static IndexedDocument document(MessageType type, Instant indexTime) {
        var document = new GenericLogDocument();
        document.setMessageType(type);
        document.setMessageIndex(String.valueOf(indexTime.toEpochMilli()));
        document.setIndexTimestamp(indexTime);
        return document;
    }

    @Test
    void overviewBoundsCompareTimesRatherThanText() {
        var client = client(1, VictoriaLogsMode.ENABLED);
        // Truncating to whole seconds makes this instant print without a fraction. As text,
        // 10:00:00Z then sorts after 10:00:00.500Z, so only a time comparison finds the right
        // bounds.
        Instant second = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        assertThat(client.ingest(ERROR, List.of(document(ERROR, second)))).isTrue();
        assertThat(client.ingest(EVENT, List.of(document(EVENT, second.plusMillis(500)),
                                                document(EVENT, second.plusMillis(750))))).isTrue();

        // A search with only message types yields the overview: the total count and the earliest
        // and latest timestamps.
        SearchLogResponse overview = client.handle(new SearchLog(List.of(ERROR, EVENT)), null);

        assertThat(overview.getTotalCount()).isEqualTo(3);
        assertThat(Instant.parse(overview.getEarliestMessageTimestamp())).isEqualTo(second);
        assertThat(Instant.parse(overview.getLatestMessageTimestamp())).isEqualTo(second.plusMillis(750));
    }

    @Test
    void queryModeDecidesWhetherQueriesRun() {
        // Rows are written once with querying on; the later clients differ only in query mode.
        client(2, VictoriaLogsMode.ENABLED).ingest(EVENT, List.of(document(EVENT, Instant.now().minusSeconds(60))));
        var search = new SearchLog(List.of(EVENT), null, List.of(), new Pagination(0, 10), List.of(), null, false);

        // ENABLED_LOG still runs queries, while DISABLED and DISABLED_LOG answer empty for both
        // searches and histograms.
        assertThat(client(2, VictoriaLogsMode.ENABLED_LOG).handle(search, null).getData()).hasSize(1);
        assertThat(client(2, VictoriaLogsMode.DISABLED).handle(search, null).getData()).isEmpty();
        assertThat(client(2, VictoriaLogsMode.DISABLED_LOG).handle(new SearchLogHistogram(EVENT, "1h"), null).getBuckets()).isEmpty();
    }
}
