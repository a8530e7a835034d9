/*
 * Drives the search-collections endpoints over HTTP against five indexed orders: list, search and
 * export. Before each test, indexOrders stores the orders with timestamps one minute apart so that
 * newest-first order is known. The search and export tests check filters, id includes and
 * excludes, paging and the time range. The list test checks how clusterId is taken from the
 * X-Norveto-Cluster-Id header or from the issuer of a token in Norveto-Namespace. The helpers
 * build request bodies and unsigned tokens, and send POSTs with optional headers.
 */
package io.norveto.auditlog.searchcollections;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.ServiceTest;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SearchCollectionsTest extends ServiceTest {
    private static final String COLLECTION = "vis orders";
    /**
     * Reference instant. Order i is stamped i minutes after it, so o1 is one minute after T0 and
     * o5 five minutes after.
     */
    private static final Instant T0 = Instant.parse("2026-02-01T10:00:00Z");

    /**
     * Five orders in the target namespace, o1 the oldest: o1, o3 and o5 from billing, o2 and o4
     * from shipping.
     */
    @BeforeEach
    void indexOrders() {
        // Odd i gives billing, even i gives shipping. indexAndWait blocks until each document is
        // stored, so the searches can see all of them.
        for (int i = 1; i <= 5; i++) {
            Instant time = T0.plusSeconds(i * 60L);
            Norveto.get().documentStore().forNamespace("public")
                    .prepareIndex(Map.of("order", "o" + i, "client", i % 2 == 1 ? "billing" : "shipping"))
                    .collection(COLLECTION).id("o" + i).period(time, time).indexAndWait();
        }
    }

    @Test
    void listsCollectionsWithTheClusterIdOfTheHeaderOrElseTheToken() {
        // Without headers the answer names the public namespace and has a JSON null clusterId.
        JsonNode plain = list(Map.of());
        assertThat(plain.path("namespace").asText()).isEqualTo("public");
        assertThat(plain.path("clusterId").isNull()).isTrue();
        assertThat(plain.path("collections").findValuesAsText("name")).contains(COLLECTION);

        // The cluster id is the last path segment of the issuer when the issuer is the platform's
        // cluster URL.
        String token = token("{\"iss\":\"https://norveto.io/cluster/c-7\"}");
        assertThat(list(Map.of("Norveto-Namespace", token)).path("clusterId").asText()).isEqualTo("c-7");
        // A "Bearer " prefix on the header value is accepted too.
        assertThat(list(Map.of("Norveto-Namespace", "Bearer " + token)).path("clusterId").asText()).isEqualTo("c-7");
        // A non-blank X-Norveto-Cluster-Id wins over the token and is trimmed.
        assertThat(list(Map.of("Norveto-Namespace", token, "X-Norveto-Cluster-Id", " c-1 "))
                           .path("clusterId").asText()).isEqualTo("c-1");
        // A blank one is ignored and the token is used.
        assertThat(list(Map.of("Norveto-Namespace", token, "X-Norveto-Cluster-Id", " "))
                           .path("clusterId").asText()).isEqualTo("c-7");
        // Another issuer host, a blank cluster segment, a value without dots and a payload that is
        // not base64url all give null.
        for (String other : List.of(token("{\"iss\":\"https://elsewhere.io/cluster/c-7\"}"),
                                    token("{\"iss\":\"https://norveto.io/cluster/ \"}"), "not-a-token", "a.!!!.b")) {
            assertThat(list(Map.of("Norveto-Namespace", other)).path("clusterId").isNull()).isTrue();
        }
    }

    @Test
    void searchesWithAFilterAndPages() {
        // Billing has o1, o3 and o5, newest first. Page 0 of size 2 holds o5 and o3, and hasMore
        // is true because o1 remains.
        JsonNode first = search("[{\"field\":\"client\",\"value\":\"billing\",\"include\":true}]", 0, 2, null);
        assertThat(ids(first)).containsExactly("o5", "o3");
        assertThat(first.path("hasMore").asBoolean()).isTrue();
        // Page 1 holds only o1, and hasMore turns false.
        JsonNode second = search("[{\"field\":\"client\",\"value\":\"billing\",\"include\":true}]", 1, 2, null);
        assertThat(ids(second)).containsExactly("o1");
        assertThat(second.path("hasMore").asBoolean()).isFalse();
        assertThat(second.path("documents").get(0).path("document").path("order").asText()).isEqualTo("o1");
        // o1 was indexed with period start T0 plus 60 seconds, and that instant is returned as the
        // timestamp.
        assertThat(second.path("documents").get(0).path("timestamp").asText()).isEqualTo("2026-02-01T10:01:00Z");
    }

    @Test
    void appliesExclusionsFacetsIdsAndTheHalfOpenRange() {
        // Excluding billing leaves the two shipping orders, newest first.
        assertThat(ids(search("[{\"field\":\"client\",\"value\":\"billing\",\"include\":false}]", 0, 10, null)))
                .containsExactly("o4", "o2");
        // Marking the filter as a facet gives the same result as a plain include here.
        assertThat(ids(search("[{\"field\":\"client\",\"value\":\"shipping\",\"include\":true,\"facet\":true}]",
                              0, 10, null))).containsExactly("o4", "o2");
        // included ids bypass the search but still have to match the other filters
        assertThat(ids(search("[{\"field\":\"$id\",\"value\":\" o3 \",\"include\":true}]", 0, 10, null)))
                .containsExactly("o3");
        // o3 is a billing order, so adding a shipping include removes it.
        assertThat(ids(search("[{\"field\":\"$id\",\"value\":\"o3\",\"include\":true},"
                              + "{\"field\":\"client\",\"value\":\"shipping\",\"include\":true}]", 0, 10, null)))
                .isEmpty();
        // Two different included ids give no result.
        assertThat(ids(search("[{\"field\":\"$id\",\"value\":\"o3\",\"include\":true},"
                              + "{\"field\":\"$id\",\"value\":\"o5\",\"include\":true}]", 0, 10, null))).isEmpty();
        // excluded ids are dropped before paging
        JsonNode excluded = search("[{\"field\":\"$id\",\"value\":\"o5\",\"include\":false}]", 1, 2, null);
        // With o5 removed, the remaining order is o4, o3, o2, o1, so page 1 of size 2 is o2 and o1
        // and nothing follows.
        assertThat(ids(excluded)).containsExactly("o2", "o1");
        assertThat(excluded.path("hasMore").asBoolean()).isFalse();
        // from is inclusive, to exclusive
        assertThat(ids(search("[]", 0, 10, ",\"from\":\"2026-02-01T10:02:00Z\",\"to\":\"2026-02-01T10:04:00Z\"")))
                .containsExactly("o3", "o2");

        // The range checked just before, two to four minutes after T0, keeps o2, which sits on the
        // start, and drops o4, which sits on the end. A reversed range is refused with a
        // plain-text message.
        assertThat(post("/search-collections/search", searchBody("[]", 0, 10,
                ",\"from\":\"2026-02-01T10:04:00Z\",\"to\":\"2026-02-01T10:02:00Z\"")).body())
                .isEqualTo("Search range start must not be after its end");
        // A collection name that was never indexed is refused with 400.
        HttpResponse<String> unknown = post("/search-collections/search",
                "{\"@class\":\"SearchCollectionDocuments\",\"collection\":\"nope\",\"pageSize\":1}");
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(unknown.body()).isEqualTo("Unknown search collection: nope");
    }

    @Test
    void exportsTheMatchingDocumentsAsAZip() throws Exception {
        // Billing minus o3 leaves o5 and o1, exported newest first.
        HttpResponse<byte[]> response = http("/search-collections/export", """
                {"@class":"ExportSearchCollection","collection":"%s",
                "filters":[{"field":"client","value":"billing","include":true},{"field":"$id","value":"o3","include":false}]}
                """.formatted(COLLECTION), Map.of());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Content-Type")).hasValue("application/zip");
        // The space in the collection name becomes a hyphen in the file name.
        assertThat(response.headers().firstValue("Content-Disposition"))
                .hasValue("attachment; filename=\"vis-orders.ndjson.zip\"");
        // The archive must hold exactly one entry, with one JSON document per line.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            ZipEntry entry = zip.getNextEntry();
            assertThat(entry.getName()).isEqualTo("vis-orders.ndjson");
            List<String> lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            assertThat(lines).map(line -> JsonUtils.readTree(line).path("order").asText()).containsExactly("o5", "o1");
            assertThat(zip.getNextEntry()).isNull();
        }
    }

    /**
     * Uses http rather than post because it needs extra request headers. The body is read as bytes
     * and decoded as UTF-8.
     */
    private static JsonNode list(Map<String, String> headers) {
        HttpResponse<byte[]> response = http("/search-collections/list", "{\"@class\":\"ListSearchCollections\"}", headers);
        assertThat(response.statusCode()).isEqualTo(200);
        return JsonUtils.readTree(new String(response.body(), StandardCharsets.UTF_8));
    }

    /**
     * The response body is attached to the status assertion, so a refused search shows the
     * server's message.
     */
    private static JsonNode search(String filters, int page, int pageSize, String range) {
        HttpResponse<String> response = post("/search-collections/search", searchBody(filters, page, pageSize, range));
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JsonUtils.readTree(response.body());
    }

    /**
     * range is a JSON fragment that starts with a comma and is appended after pageSize, or nothing
     * when it is null.
     */
    private static String searchBody(String filters, int page, int pageSize, String range) {
        return """
                {"@class":"SearchCollectionDocuments","collection":"%s","filters":%s,"page":%d,"pageSize":%d%s}"""
                .formatted(COLLECTION, filters, page, pageSize, range == null ? "" : range);
    }

    /**
     * Keeps response order. When documents is absent, path returns a missing node with no
     * elements, so the list is empty.
     */
    private static List<String> ids(JsonNode response) {
        List<String> ids = new ArrayList<>();
        response.path("documents").forEach(document -> ids.add(document.path("id").asText()));
        return ids;
    }

    /**
     * Builds a token-shaped string: an unpadded base64url header declaring alg none, the base64url
     * claims and a literal signature part. The tests only need the issuer claim to be readable.
     */
    private static String token(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
               + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    /**
     * POSTs JSON to the local web port and returns the raw bytes, so the same helper serves the
     * JSON and zip answers.
     */
    private static HttpResponse<byte[]> http(String path, String body, Map<String, String> headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                        URI.create("http://localhost:" + Norveto.get().getWebPort() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        // Caller headers are added after Content-Type.
        headers.forEach(request::header);
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            // Checked send failures are rethrown unchecked, so the helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
