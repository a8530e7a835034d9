/*
 * Runs the whole service with custom topics orders and audit, pointing both VictoriaLogs URLs at
 * the replacement server, and checks each HTTP job on one shared data set. The first test to start
 * feeds 21 messages through the append route and waits until all of them are searchable. Every
 * later test reads that same data, so the counts below depend on the exact feed. Request bodies
 * are written with single quotes, which are swapped for double quotes before posting.
 */
package io.norveto.auditlog.publishers.victorialogs;

import com.fasterxml.jackson.databind.JsonNode;

import io.norveto.auditlog.Auditlog;
import io.norveto.auditlog.ServiceTest;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The service on its default backend, VictoriaLogsClient, against the replacement in stubs/: each job is
 * run over HTTP on messages fed through the platform's append route.
 */
@DirtiesContext
@SpringBootTest(classes = Auditlog.class, properties = {
        "NORVETO_APPLICATION_NAME=auditlog-vl-test", "NORVETO_WEB_PORT=0", "AUDITLOG_CUSTOM_TOPICS=orders,audit"})
class VictoriaLogsJobsTest extends ServiceTest {
    // All ten message types, for searches that must see every fed message.
    private static final String TYPES = "'COMMAND','EVENT','QUERY','RESULT','ERROR','METRICS','SCHEDULE','WEBREQUEST','WEBRESPONSE','CUSTOM'";
    private static final String SHOP = "{'facetName':'metadata.$applicationId','values':['shop']}";
    private static final String SHOP_AND_BILLING = "{'facetName':'metadata.$applicationId','values':['shop','billing']}";
    // Static because JUnit builds a new instance per test and the data must be fed only once; a
    // second feed would double every count.
    private static boolean fed;

    @DynamicPropertySource
    static void replacement(DynamicPropertyRegistry registry) {
        // Method references are passed, so the server starts when Spring resolves the properties.
        registry.add("VL_INGEST_URL", ReplacementServer::url);
        registry.add("VL_QUERY_URL", ReplacementServer::url);
    }

    private static void feed(String type, String topic, String payloadType, Map<String, Object> payload,
                             String... metadata) {
        // Metadata arrives as alternating key and value arguments, kept in order.
        Map<String, String> entries = new LinkedHashMap<>();
        for (int i = 0; i < metadata.length; i += 2) {
            entries.put(metadata[i], metadata[i + 1]);
        }
        // Map.of refuses null values, so the topic, which is null for non-custom types, is added
        // to a mutable map afterwards.
        Map<String, Object> message = new HashMap<>(Map.of("namespace", "public", "messageType", type,
                "payloadType", payloadType, "payload", payload, "metadata", entries));
        message.put("topic", topic);
        HttpResponse<String> response = append(message);
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
    }

    /** Single quotes stand for double quotes, to keep the request bodies readable. */
    private static JsonNode call(String path, String body) {
        // The body is used as the assertion's description, so a failing job shows its error.
        HttpResponse<String> response = post(path, body.replace('\'', '"'));
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JsonUtils.readTree(response.body());
    }

    private static JsonNode search(String types, String rest) {
        return call("/logs/search", "{'@class':'SearchLog','messageTypes':[" + types + "]," + rest + "}");
    }

    private static List<String> values(JsonNode array, String field) {
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.path(field).asText()).toList();
    }

    private static Map<String, Double> byKey(JsonNode buckets, String value) {
        return StreamSupport.stream(buckets.spliterator(), false)
                .collect(Collectors.toMap(b -> b.path("key").asText(), b -> b.path(value).asDouble()));
    }

    @BeforeEach
    void feedOnce() {
        if (fed) {
            return;
        }
        fed = true;
        // The two shop events share trace 4242, and only the shipped one carries a branch. Their
        // notes differ in case and plural, for the term searches.
        feed("EVENT", null, "com.acme.OrderPlaced", Map.of("note", "Payment Timeout"), "$applicationId", "shop", "$traceId", "4242");
        feed("EVENT", null, "com.acme.OrderShipped", Map.of("note", "several timeouts"), "$applicationId", "shop",
             "$traceId", "4242", "$trace.$branchId", "OrderShipped_99");
        // The correlation ids a*b and aab tell a literal asterisk apart from a wildcard.
        feed("COMMAND", null, "com.acme.PlaceOrder", Map.of("n", 1), "$applicationId", "shop", "$correlationId", "a*b");
        feed("COMMAND", null, "com.acme.CancelOrder", Map.of("n", 2), "$applicationId", "billing", "$correlationId", "aab");
        feed("ERROR", null, "com.acme.Failure", Map.of("n", 3), "$applicationId", "billing", "level", "ERROR",
             "errorMessage", "Database timeout");
        feed("CUSTOM", "orders", "com.acme.OrderLine", Map.of("qty", 3), "$applicationId", "shop");
        feed("CUSTOM", "orders", "com.acme.OrderLine", Map.of("qty", 5), "$applicationId", "shop");
        feed("CUSTOM", "audit", "com.acme.AuditEntry", Map.of("who", "alice"), "$applicationId", "billing");
        // 10,000,000 and 30,000,000 ns give 10 and 30 ms; the first metric joins the trace branch
        // of the shipped event.
        feed("METRICS", null, "com.acme.HandlerMetric", Map.of("handler", "OrderHandler", "nanosecondDuration", 10_000_000),
             "$applicationId", "shop", "$traceId", "4242", "$trace.$branchId", "OrderShipped_99");
        feed("METRICS", null, "com.acme.HandlerMetric", Map.of("handler", "OrderHandler", "nanosecondDuration", 30_000_000),
             "$applicationId", "shop");
        // Eleven typer messages, one per standard type and one per topic, for the per-type ingest
        // check.
        for (String type : List.of("COMMAND", "EVENT", "QUERY", "RESULT", "ERROR", "METRICS", "SCHEDULE", "WEBREQUEST", "WEBRESPONSE")) {
            feed(type, null, "com.acme.Typed" + type, Map.of("t", type), "$applicationId", "typer");
        }
        feed("CUSTOM", "orders", "com.acme.TypedOrders", Map.of("t", "orders"), "$applicationId", "typer");
        feed("CUSTOM", "audit", "com.acme.TypedAudit", Map.of("t", "audit"), "$applicationId", "typer");
        // 21 is the ten shop and billing messages plus the eleven typer ones, so every test starts
        // only after the full set is searchable.
        await(() -> search(TYPES, "'facetFilters':[{'facetName':'metadata.$applicationId','values':['shop','billing','typer']}],"
                                  + "'pagination':{'from':0,'count':50}").get("totalCount").asInt(), n -> n == 21);
    }

    @Test
    void ingestsEveryTrackedTypeWithItsTopic() {
        JsonNode docs = search(TYPES, "'facetFilters':[{'facetName':'metadata.$applicationId','values':['typer']}],"
                                      + "'pagination':{'from':0,'count':50}").get("data");
        // CUSTOM appears twice, once per topic, and each topic is read back from metadata.$topic.
        assertThat(values(docs, "messageType")).containsExactlyInAnyOrder("COMMAND", "EVENT", "QUERY", "RESULT", "ERROR",
                "METRICS", "SCHEDULE", "WEBREQUEST", "WEBRESPONSE", "CUSTOM", "CUSTOM");
        assertThat(StreamSupport.stream(docs.spliterator(), false).filter(d -> d.path("messageType").asText().equals("CUSTOM"))
                           .map(d -> d.path("metadata").path("$topic").asText())).containsExactlyInAnyOrder("orders", "audit");
    }

    @Test
    void searchMatchesCaseInsensitiveSubstringsAndExactTerms() {
        // (?i) makes the term case-insensitive, matching Payment Timeout and several timeouts; no
        // command contains the word.
        assertThat(values(search("'EVENT','COMMAND'", "'facetFilters':[" + SHOP + "],'term':'(?i)timeout'").get("data"), "simpleType"))
                .containsExactlyInAnyOrder("OrderPlaced", "OrderShipped");
        // Without the flag only the capitalised Timeout matches, so the plural lower-case note is
        // left out.
        assertThat(values(search("'EVENT'", "'facetFilters':[" + SHOP + "],'term':'Timeout'").get("data"), "simpleType"))
                .containsExactly("OrderPlaced");
        // The term here is wrapped in escaped quotes, which makes it an exact match: it finds the
        // a*b command and not aab.
        assertThat(values(search("'COMMAND'", "'term':'\\'a*b\\''").get("data"), "simpleType")).containsExactly("PlaceOrder");
    }

    @Test
    void searchAppliesFacetsExclusionsAndRanges() {
        // The !command exclusion removes the COMMAND documents even though the stored value is
        // upper case.
        assertThat(values(search("'EVENT','COMMAND'", "'facetFilters':[" + SHOP + ",{'facetName':'messageType','values':['!command']}]")
                                  .get("data"), "simpleType")).containsExactlyInAnyOrder("OrderPlaced", "OrderShipped");
        // Excluding audit keeps documents that have no topic at all, so the two events stay beside
        // the two order lines.
        assertThat(values(search("'CUSTOM','EVENT'", "'facetFilters':[" + SHOP_AND_BILLING
                                                     + ",{'facetName':'topic','values':['!audit']}]").get("data"), "simpleType"))
                .containsExactlyInAnyOrder("OrderLine", "OrderLine", "OrderPlaced", "OrderShipped");
        // A range from 20 up to but excluding 40 milliseconds keeps 30 and drops 10.
        assertThat(values(search("'METRICS'", "'facetFilters':[" + SHOP + "],'sortableFilters':[{'type':'number',"
                                              + "'path':'millisecondDuration','min':20,'maxExclusive':40}]").get("data"),
                          "millisecondDuration")).containsExactly("30");
        Instant now = Instant.now();
        String hour = "'facetFilters':[" + SHOP + "],'sortableFilters':[{'type':'instant','path':'timestamp','min':'%s','maxExclusive':'%s'}]";
        assertThat(search("'EVENT'", hour.formatted(now.minus(1, ChronoUnit.HOURS), now.plus(1, ChronoUnit.HOURS))).get("data")).hasSize(2);
        // The capitalised type name is still applied as a time filter. A window two to three hours
        // back finds nothing, where ignoring the filter would return both events.
        assertThat(search("'EVENT'", hour.replace("'instant'", "'Instant'")
                .formatted(now.minus(3, ChronoUnit.HOURS), now.minus(2, ChronoUnit.HOURS))).get("data")).isEmpty();
    }

    @Test
    void searchPagesWithTheCursor() {
        String shop = "'facetFilters':[" + SHOP + "],'pagination':{'from':%d,'count':2}";
        // Five shop documents match: two events, one command and two order lines.
        JsonNode first = search("'EVENT','COMMAND','CUSTOM'", shop.formatted(0));
        assertThat(first.get("totalCount").asInt()).isEqualTo(5);
        // The total does not depend on the page size.
        assertThat(search("'EVENT'", "'facetFilters':[" + SHOP + "],'pagination':{'from':0,'count':1}").get("totalCount").asInt())
                .isEqualTo(2);
        // Each following page passes the last message index of the page before it as the cursor.
        JsonNode second = search("'EVENT','COMMAND','CUSTOM'", shop.formatted(2) + ",'cursorMessageIndex':'"
                                                             + first.get("data").get(1).get("messageIndex").asText() + "'");
        JsonNode third = search("'EVENT','COMMAND','CUSTOM'", shop.formatted(4) + ",'cursorMessageIndex':'"
                                                            + second.get("data").get(1).get("messageIndex").asText() + "'");
        List<String> pages = new java.util.ArrayList<>(values(first.get("data"), "messageIndex"));
        pages.addAll(values(second.get("data"), "messageIndex"));
        pages.addAll(values(third.get("data"), "messageIndex"));
        // Two, two and one index across three pages, none repeated.
        assertThat(pages).hasSize(5).doesNotHaveDuplicates();
    }

    @Test
    void histogramCountsTheMatchesPerBucket() {
        JsonNode buckets = call("/logs/histogram", "{'@class':'SearchLogHistogram','messageType':'EVENT','term':'(?i)timeout',"
                                                   + "'facetFilters':[" + SHOP + "],'interval':'1h'}").get("buckets");
        // The two timeout events, spread over the hourly buckets, add up to 2.
        assertThat(StreamSupport.stream(buckets.spliterator(), false).mapToLong(b -> b.path("count").asLong()).sum()).isEqualTo(2);
        // Bucket timestamps are epoch milliseconds aligned to whole hours.
        assertThat(buckets.get(0).path("timestamp").asLong() % 3_600_000).isZero();
    }

    @Test
    void statsAggregateTermsAndTimeBuckets() {
        String stats = "{'@class':'SearchLogStats','messageTypes':['%s'],'facetFilters':[%s],'bucketMode':'%s','groupBy':'%s',"
                       + "'splitByFields':['topic'],'interval':'1h','aggregation':'%s','valuePath':'millisecondDuration'}";
        // Count per topic over shop and billing: two order lines and one audit entry.
        assertThat(byKey(call("/logs/stats", stats.formatted("CUSTOM", SHOP_AND_BILLING, "terms", "topic", "count")).get("buckets"), "value"))
                .isEqualTo(Map.of("orders", 2.0, "audit", 1.0));
        // The average of 10 and 30 ms for the single handler gives 20.
        assertThat(byKey(call("/logs/stats", stats.formatted("METRICS", SHOP, "terms", "handler", "avg")).get("buckets"), "value"))
                .isEqualTo(Map.of("OrderHandler", 20.0));
        // The date histogram splits each hour by topic, so the only series are the two topics and
        // the values still sum to 3.
        JsonNode hours = call("/logs/stats", stats.formatted("CUSTOM", SHOP_AND_BILLING, "date_histogram", "", "count")).get("buckets");
        assertThat(values(hours, "series")).containsOnly("orders", "audit");
        assertThat(StreamSupport.stream(hours.spliterator(), false).mapToDouble(b -> b.path("value").asDouble()).sum()).isEqualTo(3.0);
    }

    @Test
    void termsCountValuesAndMissingOnes() {
        String terms = "{'@class':'SearchLogTerms','messageTypes':[%s],'facetFilters':[%s],'groupBy':'%s','size':5}";
        assertThat(byKey(call("/logs/terms", terms.formatted("'CUSTOM'", SHOP_AND_BILLING, "topic")).get("buckets"), "count"))
                .isEqualTo(Map.of("orders", 2.0, "audit", 1.0));
        // Grouping on a field the command lacks puts it under <missing>, beside the error's
        // message.
        assertThat(byKey(call("/logs/terms", terms.formatted("'ERROR','COMMAND'", "{'facetName':'metadata.$applicationId','values':['billing']}",
                                                             "metadata.errorMessage")).get("buckets"), "count"))
                .isEqualTo(Map.of("Database timeout", 1.0, "<missing>", 1.0));
    }

    @Test
    void branchesSummariseTheTrace() {
        // Trace 4242 has three documents, but only two carry a branch id, both OrderShipped_99.
        JsonNode branches = call("/logs/branches", "{'@class':'SearchTraceBranches','traceId':'4242'}").get("branches");
        assertThat(branches).hasSize(1);
        assertThat(branches.get(0).path("branchId").asText()).isEqualTo("OrderShipped_99");
        assertThat(branches.get(0).path("count").asInt()).isEqualTo(2);
        // Of the branch's event and metric, only the event counts as business, and it names the
        // origin OrderShipped.
        assertThat(branches.get(0).path("businessCount").asInt()).isEqualTo(1);
        assertThat(branches.get(0).path("originSimpleType").asText()).isEqualTo("OrderShipped");
    }

    @Test
    void answersItsConfiguration() {
        // The configuration is requested through the platform query rather than over HTTP.
        VictoriaLogsConfiguration configuration = Norveto.queryAndWait(new VictoriaLogsClient.GetVictoriaLogsConfiguration());
        assertThat(configuration.queryUrl()).isEqualTo(ReplacementServer.url());
        assertThat(configuration.queryMode()).isEqualTo(VictoriaLogsConfiguration.VictoriaLogsMode.ENABLED);
        assertThat(configuration.timeField()).isEqualTo("indexTimestamp");
    }
}
