/*
 * Checks the DocumentUtils helpers: reducing a type name to a short label, scrambling sensitive
 * web headers without touching the input metadata, and capping payload length.
 */
package io.norveto.auditlog.publishers;

import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.web.WebRequest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class DocumentUtilsTest {

    @Test
    void simpleTypeDropsPackageAndGenericsAndNamesEachArrayDimension() {
        assertThat(DocumentUtils.simpleType("java.util.List<com.a.B>")).isEqualTo("List");
        // Each [] pair becomes one "_array" suffix, so B[][] gives B_array_array.
        assertThat(DocumentUtils.simpleType("com.a.B[][]")).isEqualTo("B_array_array");
        // A name made of nothing but a generic part comes back as given.
        assertThat(DocumentUtils.simpleType("<T>")).isEqualTo("<T>");
    }

    @Test
    void scramblesWebHeadersByNameOrNamePart() {
        Metadata metadata = Metadata.of("headers", Map.of("referer", List.of("r"), "X-Api_Key", List.of("k"),
                                                          "Accept", List.of("*/*")));
        // referer is scrambled by its whole name and X-Api_Key by part of its name; Accept keeps
        // its value.
        assertThat(WebRequest.getHeaders(DocumentUtils.sanitizeHeaders(metadata, MessageType.WEBRESPONSE)))
                .containsEntry("referer", List.of("<value scrambled>")).containsEntry("X-Api_Key", List.of("<value scrambled>"))
                .containsEntry("Accept", List.of("*/*"));
        // The source metadata still holds the raw header, so sanitizing returns new metadata and
        // does not change its argument.
        assertThat(WebRequest.getHeaders(metadata)).containsEntry("referer", List.of("r"));
    }

    @Test
    void shortenPayloadKeepsTheFirstSixteenThousandCharacters() {
        // 20,000 characters give the first 16,000 plus "...", which is 16,003; exactly 16,000
        // characters stay as they are.
        assertThat(DocumentUtils.shortenPayload("x".repeat(20_000))).hasSize(16_003).endsWith("x...");
        assertThat(DocumentUtils.shortenPayload("x".repeat(16_000))).hasSize(16_000);
    }
}
