/*
 * Checks how SearchText reads a search string: the (?i) and (?-i) prefixes set case handling,
 * surrounding quotes ask for an exact match, and otherwise asterisks are dropped for a substring
 * match. It also checks which fields are searched, depending on the log category facet.
 */
package io.norveto.auditlog.publishers;

import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SearchTextTest {

    @Test
    void parsesCaseAndQuotesIntoExactOrSubstringMatches() {
        // (?i) makes matching case-insensitive, and the quotes make it exact, so the asterisk is
        // kept as a literal character.
        SearchText exact = SearchText.parse("(?i)\"a*b\"", null);
        assertThat(exact.exact()).isTrue();
        assertThat(exact.insensitive()).isTrue();
        assertThat(exact.matches("A*B")).isTrue();
        // Exact matching rejects a value that only contains the text.
        assertThat(exact.matches("xa*b")).isFalse();

        // Unquoted text is trimmed and loses its asterisk, giving "ab", which is matched as a
        // substring.
        SearchText substring = SearchText.parse(" a*b ", null);
        assertThat(substring.exact()).isFalse();
        assertThat(substring.text()).isEqualTo("ab");
        assertThat(substring.matches("xaby")).isTrue();
        // Without a prefix, matching is case-sensitive.
        assertThat(substring.matches("AB")).isFalse();

        SearchText sensitive = SearchText.parse("(?-i)Disk", null);
        assertThat(sensitive.insensitive()).isFalse();
        assertThat(sensitive.matches("Disk full")).isTrue();
        assertThat(sensitive.matches("disk full")).isFalse();

        // A single quote character is not enough for an exact match.
        assertThat(SearchText.parse("\"", null).exact()).isFalse();
        // Null text matches any value, but a null value never matches.
        assertThat(SearchText.parse(null, null).matches("anything")).isTrue();
        assertThat(SearchText.parse(null, null).matches(null)).isFalse();
    }

    @Test
    void searchesLogFieldsOnlyForApplicationLogs() {
        // The application-logs category narrows the search to the three log fields; any other
        // category keeps the message fields.
        assertThat(SearchText.parse("x", List.of(new FacetFilter("fzc.logCategory", "application_logs"))).fields())
                .containsExactly("message", "logger", "taskId");
        assertThat(SearchText.parse("x", List.of(new FacetFilter("fzc.logCategory", "error"))).fields())
                .isEqualTo(SearchText.MESSAGE_FIELDS);
        assertThat(SearchText.MESSAGE_FIELDS).contains("payload", "metadata.errorMessage", "topic");
    }
}
