/*
 * Checks the LogsQL text that VictoriaQuery.dataQuery builds from a SearchLog by matching
 * fragments of the returned string. Search terms become regexes over the message fields, message
 * types become the stream selector, facet exclusions become stored-field comparisons, and range
 * filters become time or number comparisons. Paging ends the query with a sort and a limit.
 */
package io.norveto.auditlog.publishers.victorialogs;

import io.norveto.auditlog.publishers.api.SearchLog;
import io.norveto.auditlog.publishers.api.common.DateSortableFilter;
import io.norveto.auditlog.publishers.api.common.NumberSortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.auditlog.publishers.api.common.facets.Pagination;
import io.norveto.auditlog.publishers.victorialogs.VictoriaLogsClient.VictoriaQuery;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import static io.norveto.common.MessageType.CUSTOM;
import static io.norveto.common.MessageType.EVENT;
import static io.norveto.common.MessageType.METRICS;
import static org.assertj.core.api.Assertions.assertThat;

/** The LogsQL the client builds for terms, facets and ranges. */
class VictoriaQueryTest {

    /**
     * Builds a query for EVENT messages with only the given term set, so the regex part is the
     * only variable fragment.
     */
    private static String data(String term) {
        return new VictoriaQuery(new SearchLog(EVENT, term)).dataQuery();
    }

    @Test
    void termsBecomeRegexesOverTheMessageFields() {
        // An unquoted term keeps its leading (?i) flag and is wrapped in .* on both sides, so it
        // matches anywhere. The expected text holds "timeout", not "time*out". The same regex is
        // applied to ipAddress as well, joined with or.
        assertThat(data("(?i)time*out")).contains("payload:~\"(?i).*timeout.*\" or ipAddress:~\"(?i).*timeout.*\"")
                .doesNotContain("contains_common_case");
        // The dot is regex-escaped, and that backslash is escaped again for the quoted LogsQL
        // string, so the query text holds a.b with two backslashes before the dot.
        assertThat(data("a.b")).contains("payload:~\".*a\\\\.b.*\"");
        // A term in double quotes is anchored with ^ and $, so it matches only the whole value,
        // and its star is escaped to a literal.
        assertThat(data("\"a*b\"")).contains("payload:~\"^a\\\\*b$\"");
        // The case flag stays ahead of the anchors when the quoted term follows it.
        assertThat(data("(?i)\"Order\"")).contains("payload:~\"(?i)^Order$\"");
    }

    @Test
    void facetsIncludeThroughTheStreamAndExcludeWithStoredValues() {
        // Includes two message types and four facets: an excluded message type, a topic included
        // and excluded at once, a metadata field whose name starts with $, and a quoted Windows
        // path.
        var search = new SearchLog(List.of(CUSTOM, EVENT), null, List.of(
                new FacetFilter("messageType", "!command"), new FacetFilter("topic", "orders", "!audit"),
                new FacetFilter("metadata.$applicationId", "shop"), new FacetFilter("metadata.path", "\"C:\\temp\"")),
                new Pagination(0, 10), List.of(), null, false);

        // The types go into the stream selector. The excluded type is uppercased and compared as a
        // stored value. The topic only constrains CUSTOM and METRICS messages and is checked under
        // both metadata.$topic and metadata.topic: an include needs either field to match, and an
        // exclude needs both to differ. The quotes around the path are dropped and its backslash
        // doubled.
        assertThat(new VictoriaQuery(search).dataQuery())
                .startsWith("{messageType in(\"CUSTOM\",\"EVENT\")} ")
                .contains(" messageType:!=\"COMMAND\" ")
                .contains("((messageType:!=\"CUSTOM\" and messageType:!=\"METRICS\") or ((metadata.$topic:=\"orders\" or metadata.topic:=\"orders\")))")
                .contains("((messageType:!=\"CUSTOM\" and messageType:!=\"METRICS\") or (metadata.$topic:!=\"audit\" and metadata.topic:!=\"audit\"))")
                .contains(" (metadata.$applicationId:=\"shop\") ")
                .contains(" (metadata.path:=\"C:\\\\temp\") ");
        // With a single message type the selector uses = instead of in(...).
        assertThat(new VictoriaQuery(new SearchLog(List.of(CUSTOM), null, List.of(new FacetFilter("messageType", "custom")),
                                                   null, List.of(), null, false)).dataQuery()).startsWith("{messageType=\"CUSTOM\"} ");
    }

    @Test
    void rangesFilterTimeOnTimePathsAndCompareOtherFields() {
        // Combines a one-day date filter on timestamp, a 20 to 40 number filter on
        // millisecondDuration, page size 10 and the sixth argument "17L", which the query renders
        // as a messageIndex bound.
        var search = new SearchLog(List.of(METRICS), null, List.of(), new Pagination(0, 10), List.of(
                new DateSortableFilter(Instant.parse("2025-01-01T00:00:00Z"), Instant.parse("2025-01-02T00:00:00Z"), "timestamp"),
                new NumberSortableFilter(new BigDecimal("20"), new BigDecimal("40"), "millisecondDuration")), "17L", false);

        // The date filter becomes a half-open _time:[start,end) and the number filter becomes >=
        // and < comparisons. An explicit time range replaces the default window, so no _time:>
        // term appears. Results sort newest first and are limited to the page size.
        assertThat(new VictoriaQuery(search).dataQuery())
                .contains(" _time:[2025-01-01T00:00:00Z,2025-01-02T00:00:00Z) millisecondDuration:>=20 millisecondDuration:<40 ")
                .contains(" messageIndex:<\"17L\" | sort by (_time) desc | limit 10")
                .doesNotContain("_time:>");
        // Without filters or pagination the query gets a default _time window between two UTC
        // instants and a limit of 200.
        assertThat(new VictoriaQuery(new SearchLog(METRICS)).dataQuery())
                .containsPattern("_time:>\"[^\"]+Z\" _time:<\"[^\"]+Z\" \\| sort by \\(_time\\) desc \\| limit 200$");
    }
}
