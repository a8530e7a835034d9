/*
 * Sends audit documents to a log server and answers log search, histogram, terms, stats and
 * trace-branch queries against it. Ingest turns each document into a map, normalizes its topic and
 * trace metadata, and posts the batch as gzip-compressed newline-delimited JSON through the ingest
 * retry handler. Each query handler first scopes the request, then returns an empty response when
 * the configured query mode disables execution. Otherwise it may force a flush, builds query
 * strings with the nested VictoriaQuery record, and posts them form-encoded through the nested
 * Client. It then parses the reply, either as JSON lines or as stats results whose data.result
 * entries carry a metric object and a value pair. Both Client instances share one HttpClient, and
 * every request carries authentication, project and gzip headers.
 */
package io.norveto.auditlog.publishers.victorialogs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.auditlog.authentication.Sender;
import io.norveto.auditlog.publishers.ApplicationLogAccess;
import io.norveto.auditlog.publishers.DocumentUtils;
import io.norveto.auditlog.publishers.HttpRetryHandler;
import io.norveto.auditlog.publishers.SearchText;
import io.norveto.auditlog.publishers.api.FlushableSearchQuery;
import io.norveto.auditlog.publishers.api.SearchLog;
import io.norveto.auditlog.publishers.api.SearchLogHistogram;
import io.norveto.auditlog.publishers.api.SearchLogHistogramResponse;
import io.norveto.auditlog.publishers.api.SearchLogResponse;
import io.norveto.auditlog.publishers.api.SearchLogStats;
import io.norveto.auditlog.publishers.api.SearchLogStatsResponse;
import io.norveto.auditlog.publishers.api.SearchLogTerms;
import io.norveto.auditlog.publishers.api.SearchLogTermsResponse;
import io.norveto.auditlog.publishers.api.SearchTraceBranches;
import io.norveto.auditlog.publishers.api.SearchTraceBranchesResponse;
import io.norveto.auditlog.publishers.api.common.SortableFilter;
import io.norveto.auditlog.publishers.api.common.facets.FacetFilter;
import io.norveto.auditlog.publishers.api.common.facets.Pagination;
import io.norveto.auditlog.publishers.api.documents.IndexedDocument;
import io.norveto.common.MessageType;
import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;
import io.norveto.sdk.tracking.IndexUtils;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.LocalHandler;
import io.norveto.sdk.tracking.handling.Request;
import io.norveto.sdk.tracking.handling.validation.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodySubscriber;
import java.net.http.HttpResponse.BodySubscribers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean only when AUDITLOG_PUBLISHER is "victorialogs" or is not set at all.
 * It serves both the ingest path and the query handlers, so query mode affects only the handle
 * methods and never ingest.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "AUDITLOG_PUBLISHER", havingValue = "victorialogs", matchIfMissing = true)
public class VictoriaLogsClient implements io.norveto.auditlog.publishers.Client {
    /**
     * Static and shared by every instance, so the no-op query mode warning in the constructor is
     * logged once per class loader. compareAndSet lets exactly one constructor win the race, even
     * when several instances are built at once.
     */
    private static final AtomicBoolean DISABLED_MODE_WARNING_LOGGED = new AtomicBoolean(false);
    /**
     * Sends ingest batches, and also the force-flush request that flushBeforeQuery issues before a
     * query.
     */
    private final Client ingestClient;
    /**
     * Stays null when query execution is disabled. Each query handler therefore checks
     * queryMode().isExecutionEnabled() and returns before it would dereference this field.
     */
    private final Client queryClient;
    private final VictoriaLogsConfiguration configuration;

    /**
     * Reads its settings from application properties and keeps the HttpClient builder unchanged.
     */
    public VictoriaLogsClient() {
        this(UnaryOperator.identity(), VictoriaLogsConfiguration.fromApplicationProperties());
    }

    public VictoriaLogsClient(VictoriaLogsConfiguration configuration) {
        this(UnaryOperator.identity(), configuration);
    }

    /**
     * The operator can adjust the HttpClient builder before build, for example to set timeouts or
     * a proxy. The ingest and query wrappers then share the single client built here, which is
     * pinned to HTTP/1.1 and runs its asynchronous work on a virtual-thread-per-task executor.
     */
    public VictoriaLogsClient(UnaryOperator<HttpClient.Builder> operator, VictoriaLogsConfiguration configuration) {
        var builder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .executor(Executors.newVirtualThreadPerTaskExecutor());
        var client = operator.apply(builder).build();
        this.configuration = configuration;
        this.ingestClient = new Client(client, configuration.ingestClientConfiguration());
        // The query wrapper, and with it the query URIs, is only set up when the mode allows
        // execution. In any other mode the query handlers run as no-ops.
        if (configuration.queryMode().isExecutionEnabled()) {
            this.queryClient = new Client(client, configuration.queryClientConfiguration());
        } else {
            this.queryClient = null;
            if (DISABLED_MODE_WARNING_LOGGED.compareAndSet(false, true)) {
                log.warn("VictoriaLogsClient query mode is {}. Query handlers are running in no-op mode.", configuration.queryMode());
            }
        }
    }

    @Override
    @SneakyThrows
    public boolean ingest(MessageType messageType, List<IndexedDocument> documents) {
        if (documents == null || documents.isEmpty()) return true;
        // The buffer starts at 1 << 16 = 65536 bytes and grows as needed for larger batches.
        var baos = new ByteArrayOutputStream(1 << 16);

        // The writer places a newline between root values, which gives one JSON object per line.
        // Closing the writer and the gzip stream at the end of this block writes the gzip trailer.
        // The bytes are read only after that, below, because reading them inside the block would
        // yield an incomplete gzip stream.
        try (var gzipOut = new GZIPOutputStream(baos);
             var seqWriter = JacksonSerializer.defaultObjectMapper.writer()
                     .withRootValueSeparator("\n")
                     .writeValues(gzipOut)
        ) {
            for (var original : documents) {
                // Converts the document into a mutable map whose keys follow the Jackson
                // serialization of IndexedDocument, so fields can be added, renamed or rewritten
                // before the line is written.
                var line = JacksonSerializer.defaultObjectMapper.convertValue(original, new TypeReference<Map<String, Object>>() {
                });
                // Keeps the plain index value before the map is changed, so the trace id fallback
                // in normalizeTraceMetadata works from the numeric form rather than the suffixed
                // string written below.
                var messageIndexRaw = line.get("messageIndex") == null ? null : String.valueOf(line.get("messageIndex"));
                // Topic normalization runs before trace normalization. Both edit the nested
                // metadata map in place, and it is written out as part of this line.
                normalizeTopicMetadata(line);
                normalizeTraceMetadata(line, messageIndexRaw);
                // Stores messageIndex as a string with a trailing "L", so 12345 becomes "12345L".
                // normalizeTraceValue and deriveStartFromTraceFacets strip this suffix when they
                // read such values back.
                line.put("messageIndex", "%sL".formatted(line.get("messageIndex").toString()));
                // A category the document already carries is kept. Otherwise the category is the
                // lower-cased type of this document, not the messageType argument of the call.
                line.putIfAbsent("fzc.logCategory", original.getMessageType().toString().toLowerCase());
                // When there is no explicit _msg, the message text falls back to simpleType, then
                // to type, then to the batch messageType. For example, a document with type
                // "OrderPlaced" and no simpleType gets _msg "OrderPlaced".
                if (!line.containsKey("_msg")) {
                    Object simple = line.get("simpleType");
                    Object type = line.get("type");
                    String msg = simple != null ? String.valueOf(simple)
                            : type != null ? String.valueOf(type)
                            : String.valueOf(messageType);
                    line.put("_msg", msg);
                }
                seqWriter.write(line);
            }
        }

        // The headers tell the server which configured fields hold the message, the time and the
        // stream keys, and that the body is gzip-encoded. They also name payload in
        // VL-Preserve-JSON-Keys and pass the lower-cased batch type as FZC-Log-Category. The
        // supplier builds a new request on every call, and each call reads the finished byte array
        // again.
        try (var response = retryIngest(() -> ingestClient.ingestAsync(builder -> builder
                .header("Content-Encoding", "gzip")
                .header("VL-Msg-Field", configuration.messageField())
                .header("VL-Time-Field", configuration.timeField())
                .header("VL-Stream-Fields", String.join(",", configuration.streamFields()))
                .header("VL-Preserve-JSON-Keys", "payload")
                .header("FZC-Log-Category", messageType.toString().toLowerCase())
                .POST(HttpRequest.BodyPublishers.ofByteArray(baos.toByteArray()))))) {
            // The response body stream is closed by the try block; only whether a response arrived
            // matters here.
            return response != null;
        }
    }

    /**
     * Local query handler that returns the configuration this client was built with, unchanged.
     */
    @HandleQuery
    @LocalHandler
    VictoriaLogsConfiguration handle(GetVictoriaLogsConfiguration query) {
        return configuration;
    }

    public record GetVictoriaLogsConfiguration() implements Request<VictoriaLogsConfiguration> {
    }

    /**
     * Copies metadata "topic" into "$topic" only when "$topic" is missing or blank and "topic" is
     * not blank. It then always removes "topic". For example, {topic:"orders"} becomes
     * {$topic:"orders"}, and {$topic:"a", topic:"b"} becomes {$topic:"a"}. Input that is null, or
     * whose metadata is not a map, is left untouched.
     */
    @SuppressWarnings("unchecked")
    static void normalizeTopicMetadata(Map<String, Object> line) {
        if (line == null) {
            return;
        }
        Object metadataObj = line.get("metadata");
        if (!(metadataObj instanceof Map<?, ?> metadataMap)) {
            return;
        }

        var metadata = (Map<String, Object>) metadataMap;
        Object dollarTopic = metadata.get("$topic");
        Object topic = metadata.get("topic");

        if ((dollarTopic == null || String.valueOf(dollarTopic).isBlank())
            && topic != null && !String.valueOf(topic).isBlank()) {
            metadata.put("$topic", topic);
        }

        metadata.remove("topic");
    }

    /**
     * A $traceId already in the metadata wins, with any trailing L stripped. Otherwise a non-blank
     * message index becomes the trace id. For example, no $traceId and index "12345" gives
     * $traceId "12345" and origin "on_ingest:messageIndex". A non-blank branch id is written last,
     * so its origin tag replaces the earlier one. When neither a trace id nor an index exists, no
     * fzc.traceOrigin is set.
     */
    @SuppressWarnings("unchecked")
    static void normalizeTraceMetadata(Map<String, Object> line, String messageIndexRaw) {
        if (line == null) {
            return;
        }
        Object metadataObj = line.get("metadata");
        if (!(metadataObj instanceof Map<?, ?> metadataMap)) {
            return;
        }

        var metadata = (Map<String, Object>) metadataMap;
        String existingTraceId = normalizeTraceValue(metadata.get("$traceId"));
        String normalizedMessageIndex = normalizeTraceValue(messageIndexRaw);

        if (existingTraceId != null && !existingTraceId.isBlank()) {
            metadata.put("$traceId", existingTraceId);
            line.put("fzc.traceOrigin", "on_ingest:original:metadata.$traceId");
        } else if (normalizedMessageIndex != null && !normalizedMessageIndex.isBlank()) {
            metadata.put("$traceId", normalizedMessageIndex);
            line.put("fzc.traceOrigin", "on_ingest:messageIndex");
        }

        String branchTraceId = normalizeTraceValue(metadata.get("$trace.$branchId"));
        if (branchTraceId != null && !branchTraceId.isBlank()) {
            metadata.put("$trace.$branchId", branchTraceId);
            line.put("fzc.traceOrigin", "on_ingest:original:metadata.$trace.$branchId");
        }
    }

    /**
     * Trims the value and maps null or blank to null. It then drops one trailing "L" or "l" from
     * any value, not only from numbers. So "42L" becomes "42", while " value " stays "value".
     */
    private static String normalizeTraceValue(Object raw) {
        if (raw == null) {
            return null;
        }
        String value = String.valueOf(raw).trim();
        if (value.isBlank()) {
            return null;
        }
        if (value.endsWith("L") || value.endsWith("l")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Scoping runs before the mode check, and the flush runs before any query. The data query
     * always runs, and its failure propagates to the caller. On a first page, overview data
     * follows: either one category overview query, or separate total, time-bound, earliest, count
     * and per-type queries. Each overview step catches its own failure and leaves its fields null,
     * except the total-count stats call.
     */
    @Override
    @SneakyThrows
    public SearchLogResponse handle(SearchLog query, Sender sender) {
        query = ApplicationLogAccess.scope(query);
        if (!configuration.queryMode().isExecutionEnabled()) {
            return emptySearchLogResponse();
        }
        flushBeforeQuery(query);

        var queries = new VictoriaQuery(query);
        if (configuration.queryMode().isLoggingEnabled()) {
            logGeneratedQuery("dataQuery", queries.dataQuery());
            logGeneratedQuery("statsQuery", queries.statsQuery());
            logGeneratedQuery("overallTimeBoundsQuery", queries.overallTimeBoundsQuery());
            logGeneratedQuery("earliestQuery", queries.earliestQuery());
            logGeneratedQuery("messageTypeCategoryCountsQuery", queries.messageTypeCategoryCountsQuery());
            logGeneratedQuery("categoryEarliestQuery", queries.categoryEarliestQuery());
            logGeneratedQuery("messageTypeTimeBoundsQuery", queries.messageTypeTimeBoundsQuery());
            logGeneratedQuery("categoryOverviewQuery", queries.categoryOverviewQuery());
        }
        // A cursor marks a later page, so overview figures are computed only when the first page
        // is fetched.
        boolean includeOverview = query.cursorMessageIndex() == null;
        String content;
        // Query endpoints take a form-encoded body, so the query string is URL-encoded after
        // "query=".
        var encodedQuery = "query=" + URLEncoder.encode(queries.dataQuery(), StandardCharsets.UTF_8);
        try (var response = retryQuery(() -> queryClient.queryAsync(builder -> builder.POST(BodyPublishers.ofString(encodedQuery))))) {
            content = new String(response.readAllBytes(), StandardCharsets.UTF_8);
        }
        // categoryOverviewQuery is non-null only when isTotalOverviewQuery holds: no term, no
        // sortable filters, and at most one row from offset zero. In that case one aggregate query
        // supplies the total, the time bounds and the per-category rows, in place of five separate
        // requests.
        boolean useCategoryOverview = includeOverview && queries.categoryOverviewQuery() != null;

        Long totalCount = null;
        // Unlike the overview steps below, this call has no catch, so a failed or malformed stats
        // reply fails the whole search.
        if (includeOverview && !useCategoryOverview) {
            try (var response = retryQuery(() -> queryClient.statsAsync(builder -> builder.POST(BodyPublishers.ofString(
                    "query=" + URLEncoder.encode(queries.statsQuery(), StandardCharsets.UTF_8)))))) {
                JsonNode root = JsonUtils.readTree(new String(response.readAllBytes(), StandardCharsets.UTF_8));
                // Reads value[1] of the first result entry. For example,
                // {"data":{"result":[{"value":[t,"42"]}]}} gives a total of 42.
                JsonNode valueNode = root.path("data").path("result").get(0).path("value").get(1);
                totalCount = valueNode.asLong();
            }
        }

        String earliestMessageTimestamp = null;
        String latestMessageTimestamp = null;
        String earliestMessageType = null;
        String earliestMessageCategory = null;
        String earliestMessageSummary = null;
        List<SearchLogResponse.MessageTypeCategoryCount> messageTypeCategoryCounts = null;
        List<SearchLogResponse.CategoryEarliestTimestamp> categoryEarliestTimestamps = null;
        List<SearchLogResponse.MessageTypeTimeBounds> messageTypeTimeBounds = null;
        if (includeOverview) {
            if (useCategoryOverview) {
                try (var response = retryQuery(() -> queryClient.queryAsync(builder -> builder.POST(BodyPublishers.ofString(
                        "query=" + URLEncoder.encode(queries.categoryOverviewQuery(), StandardCharsets.UTF_8)))))) {
                    List<SearchLogResponse.MessageTypeCategoryCount> counts = new ArrayList<>();
                    List<SearchLogResponse.CategoryEarliestTimestamp> earliestRows = new ArrayList<>();
                    List<SearchLogResponse.MessageTypeTimeBounds> boundsRows = new ArrayList<>();
                    String raw = new String(response.readAllBytes(), StandardCharsets.UTF_8);
                    long categoryTotal = 0L;
                    // Each non-blank line is one category row with total, earliest and latest.
                    // Rows without a category are skipped, and the total is the sum of the kept
                    // rows' counts.
                    for (String line : raw.lines().toList()) {
                        if (line == null || line.isBlank()) {
                            continue;
                        }
                        JsonNode node = JacksonSerializer.defaultObjectMapper.readTree(line);
                        String category = firstNonBlankText(node, "fzc.logCategory");
                        if (category == null || category.isBlank()) {
                            continue;
                        }
                        long count = node.path("total").asLong(0L);
                        String earliest = firstNonBlankText(node, "earliest", "earliest_bucket");
                        String latest = firstNonBlankText(node, "latest", "latest_bucket");
                        categoryTotal += count;
                        // messageType is null here because this query groups by category alone.
                        counts.add(new SearchLogResponse.MessageTypeCategoryCount(null, category, count));
                        earliestRows.add(new SearchLogResponse.CategoryEarliestTimestamp(category, earliest));
                        boundsRows.add(new SearchLogResponse.MessageTypeTimeBounds(category, earliest, latest));

                        // The overall bounds are folded across rows by parsing each value as an
                        // ISO instant. A value that does not parse throws into the catch below. In
                        // that case the list fields stay null, while bounds already folded from
                        // earlier rows remain set.
                        earliestMessageTimestamp = minTimestamp(earliestMessageTimestamp, earliest);
                        latestMessageTimestamp = maxTimestamp(latestMessageTimestamp, latest);
                    }
                    totalCount = categoryTotal;
                    messageTypeCategoryCounts = counts;
                    categoryEarliestTimestamps = earliestRows;
                    messageTypeTimeBounds = boundsRows;
                } catch (Exception e) {
                    log.debug("Could not resolve category overview for query", e);
                }
            } else {
                // The overall bounds come from the first non-blank line only, because that stats
                // query yields a single row.
                try (var response = retryQuery(() -> queryClient.queryAsync(builder -> builder.POST(BodyPublishers.ofString(
                        "query=" + URLEncoder.encode(queries.overallTimeBoundsQuery(), StandardCharsets.UTF_8)))))) {
                    String line = new String(response.readAllBytes(), StandardCharsets.UTF_8)
                            .lines()
                            .filter(l -> !l.isBlank())
                            .findFirst()
                            .orElse(null);
                    if (line != null) {
                        JsonNode node = JacksonSerializer.defaultObjectMapper.readTree(line);
                        earliestMessageTimestamp = firstNonBlankText(node, "earliest");
                        latestMessageTimestamp = firstNonBlankText(node, "latest");
                    }
                } catch (Exception e) {
                    log.debug("Could not resolve overall time bounds for query overview", e);
                }
            }

            // When the earliest row is found, its timestamp replaces the earliest bound read just
            // above. The first non-blank value among the listed keys is used.
            if (!useCategoryOverview) {
                try (var response = retryQuery(() -> queryClient.queryAsync(builder -> builder.POST(BodyPublishers.ofString(
                        "query=" + URLEncoder.encode(queries.earliestQuery(), StandardCharsets.UTF_8)))))) {
                    String earliestLine = new String(response.readAllBytes(), StandardCharsets.UTF_8)
                            .lines()
                            .filter(line -> !line.isBlank())
                            .findFirst()
                            .orElse(null);
                    if (earliestLine != null) {
                        // Sanitizing first moves _time into timestamp and _msg into message, so
                        // the lookups below see the same field names as the returned documents.
                        JsonNode earliestNode = sanitizeLogNode(JacksonSerializer.defaultObjectMapper.readTree(earliestLine));
                        earliestMessageTimestamp = firstNonBlankText(
                                earliestNode,
                                "_time",
                                "timestamp",
                                "ingest_timestamp",
                                "indexTimestamp",
                                "messageIndex",
                                "earliest");
                        earliestMessageType = firstNonBlankText(earliestNode, "messageType");
                        earliestMessageCategory = firstNonBlankText(earliestNode, "fzc.logCategory");
                        earliestMessageSummary = firstNonBlankText(earliestNode, "message", "_msg", "simpleType", "type");
                    }
                } catch (Exception e) {
                    log.debug("Could not resolve earliest message timestamp for query overview", e);
                }
            }
            if (!useCategoryOverview) {
                try (var response = retryQuery(() -> queryClient.statsAsync(builder -> builder.POST(BodyPublishers.ofString(
                        "query=" + URLEncoder.encode(queries.messageTypeCategoryCountsQuery(), StandardCharsets.UTF_8)))))) {
                    JsonNode root = JsonUtils.readTree(new String(response.readAllBytes(), StandardCharsets.UTF_8));
                    JsonNode results = root.path("data").path("result");
                    List<SearchLogResponse.MessageTypeCategoryCount> counts = new ArrayList<>();
                    for (JsonNode result : results) {
                        JsonNode metric = result.path("metric");
                        String messageType = metric.path("messageType").asText(null);
                        String category = metric.path("fzc.logCategory").asText(null);
                        JsonNode valueNode = result.path("value");
                        // value is expected to hold a timestamp and a count; when the second
                        // element is absent, the count is 0.
                        long count = valueNode.size() > 1 ? valueNode.get(1).asLong() : 0L;
                        counts.add(new SearchLogResponse.MessageTypeCategoryCount(messageType, category, count));
                    }
                    messageTypeCategoryCounts = counts;
                } catch (Exception e) {
                    log.debug("Could not resolve message/category overview for query", e);
                }
            }

            if (!useCategoryOverview) {
                try (var response = retryQuery(() -> queryClient.statsAsync(builder -> builder.POST(BodyPublishers.ofString(
                        "query=" + URLEncoder.encode(queries.categoryEarliestQuery(), StandardCharsets.UTF_8)))))) {
                    JsonNode root = JsonUtils.readTree(new String(response.readAllBytes(), StandardCharsets.UTF_8));
                    JsonNode results = root.path("data").path("result");
                    List<SearchLogResponse.CategoryEarliestTimestamp> rows = new ArrayList<>();
                    for (JsonNode result : results) {
                        JsonNode metric = result.path("metric");
                        String category = metric.path("fzc.logCategory").asText(null);
                        JsonNode valueNode = result.path("value");
                        // The earliest time per category is the second element of value, kept as
                        // text and not parsed.
                        String earliest = valueNode.size() > 1 ? valueNode.get(1).asText(null) : null;
                        rows.add(new SearchLogResponse.CategoryEarliestTimestamp(category, earliest));
                    }
                    categoryEarliestTimestamps = rows;
                } catch (Exception e) {
                    log.debug("Could not resolve category earliest timestamps for query", e);
                }

                try (var response = retryQuery(() -> queryClient.queryAsync(builder -> builder.POST(BodyPublishers.ofString(
                        "query=" + URLEncoder.encode(queries.messageTypeTimeBoundsQuery(), StandardCharsets.UTF_8)))))) {
                    List<SearchLogResponse.MessageTypeTimeBounds> rows = new ArrayList<>();
                    String raw = new String(response.readAllBytes(), StandardCharsets.UTF_8);
                    // Each non-blank line is one message type row with its earliest and latest
                    // time and, when present, the earliest and latest message index.
                    for (String line : raw.lines().toList()) {
                        if (line == null || line.isBlank()) {
                            continue;
                        }
                        JsonNode node = JacksonSerializer.defaultObjectMapper.readTree(line);
                        rows.add(new SearchLogResponse.MessageTypeTimeBounds(
                                firstNonBlankText(node, "messageType"),
                                firstNonBlankText(node, "earliest"),
                                firstNonBlankText(node, "latest"),
                                firstNonBlankText(node, "earliestMessageIndex"),
                                firstNonBlankText(node, "latestMessageIndex")
                        ));
                    }
                    messageTypeTimeBounds = rows;
                } catch (Exception e) {
                    log.debug("Could not resolve per-messageType time bounds for query", e);
                }
            }
        }

        // getDocuments throws on the first malformed line. The fallback keeps every overview
        // figure and returns an empty document list.
        try {
            return new SearchLogResponse(
                    getDocuments(content), totalCount,
                    earliestMessageTimestamp,
                    latestMessageTimestamp,
                    earliestMessageType,
                    earliestMessageCategory,
                    earliestMessageSummary,
                    messageTypeCategoryCounts,
                    categoryEarliestTimestamps,
                    messageTypeTimeBounds
            );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new SearchLogResponse(
                    Collections.emptyList(), totalCount,
                    earliestMessageTimestamp,
                    latestMessageTimestamp,
                    earliestMessageType,
                    earliestMessageCategory,
                    earliestMessageSummary,
                    messageTypeCategoryCounts,
                    categoryEarliestTimestamps,
                    messageTypeTimeBounds
            );
        }
    }

    /**
     * When execution is disabled, the flush is only logged, and only if the mode logs, flushing is
     * allowed and the query asks for it. When execution is enabled, the ingest client posts to the
     * force-flush URI under the query retry policy, again only when both the configuration and the
     * query allow it. The call completes before the caller sends its own query.
     */
    private void flushBeforeQuery(FlushableSearchQuery query) {
        if (!configuration.queryMode().isExecutionEnabled()) {
            if (configuration.queryMode().isLoggingEnabled()
                && configuration.forceFlushAllowed()
                && query.forceFlush()) {
                logGeneratedQuery("forceFlush", "POST %s".formatted(configuration.getForceFlushUri()));
            }
            return;
        }
        if (configuration.forceFlushAllowed() && query.forceFlush()) {
            retryQuery(ingestClient::forceFlush);
        }
    }

    /**
     * Each stats result becomes one bucket. Its timestamp is the first metric field whose name
     * starts with "_time", such as "_time:1m", or value[0] when no such field exists. Its count is
     * value[1]. The timestamp is then normalized to epoch milliseconds when it is an ISO instant.
     */
    @Override
    @SneakyThrows
    public SearchLogHistogramResponse handle(SearchLogHistogram query, Sender sender) {
        query = ApplicationLogAccess.scope(query);
        if (!configuration.queryMode().isExecutionEnabled()) {
            return emptyHistogramResponse();
        }
        flushBeforeQuery(query);

        var queries = new VictoriaQuery(query);
        if (configuration.queryMode().isLoggingEnabled()) {
            logGeneratedQuery("histogramQuery", queries.histogramQuery());
        }

        String encodedQuery = "query=" + URLEncoder.encode(queries.histogramQuery(), StandardCharsets.UTF_8);
        try (var response = retryQuery(() -> queryClient.statsAsync(builder -> builder.POST(BodyPublishers.ofString(encodedQuery))))) {
            JsonNode root = JsonUtils.readTree(new String(response.readAllBytes(), StandardCharsets.UTF_8));
            List<SearchLogHistogramResponse.SearchLogHistogramBucket> buckets = new ArrayList<>();
            JsonNode results = root.path("data").path("result");
            for (JsonNode result : results) {
                String bucketTs = null;
                JsonNode metric = result.path("metric");
                if (metric != null && metric.isObject()) {
                    Iterator<String> it = metric.fieldNames();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (key != null && key.startsWith("_time")) {
                            bucketTs = metric.get(key).asText();
                            break;
                        }
                    }
                }
                if (bucketTs == null || bucketTs.isBlank()) {
                    JsonNode value = result.path("value");
                    bucketTs = value.get(0).asText();
                }
                // A string of digits and dots is kept as it is; an ISO instant becomes its
                // epoch-millisecond string.
                String normalizedTs = normalizeBucketTimestamp(bucketTs);
                long count = result.path("value").get(1).asLong();
                buckets.add(new SearchLogHistogramResponse.SearchLogHistogramBucket(normalizedTs, count));
            }
            return new SearchLogHistogramResponse(buckets);
        }
    }

    /**
     * First asks the field-values endpoint once per candidate field; for a topic grouping that
     * means both topic fields. Counts for the same key are merged with max, not summed, so a key
     * reported under both fields is not counted twice. Only when no bucket survives, including
     * when every request fails, does it fall back to a grouped stats query.
     */
    @Override
    @SneakyThrows
    public SearchLogTermsResponse handle(SearchLogTerms query, Sender sender) {
        query = ApplicationLogAccess.scope(query);
        if (!configuration.queryMode().isExecutionEnabled()) {
            return emptyTermsResponse();
        }
        flushBeforeQuery(query);

        var queries = new VictoriaQuery(query);
        if (configuration.queryMode().isLoggingEnabled()) {
            logGeneratedQuery("termsMetadataFilterQuery", queries.termsMetadataFilterQuery());
            logGeneratedQuery("termsQuery", queries.termsQuery());
        }

        List<String> groupByFields = topicFieldCandidates(query.groupBy());
        Map<String, Long> mergedBuckets = new LinkedHashMap<>();
        boolean topicGroup = isTopicGroupBy(query.groupBy());

        for (String groupByField : groupByFields) {
            // The limit defaults to 10 when size is null. The query part carries the filters
            // alone, with no pipe stages, so the endpoint itself computes the values and their hit
            // counts.
            String metadataEncodedQuery = "field=" + URLEncoder.encode(groupByField, StandardCharsets.UTF_8)
                                          + "&limit=" + Optional.ofNullable(query.size()).orElse(10)
                                          + "&query=" + URLEncoder.encode(queries.termsMetadataFilterQuery(), StandardCharsets.UTF_8);
            try (var response = retryQuery(() -> queryClient.fieldValuesAsync(builder -> builder.POST(BodyPublishers.ofString(metadataEncodedQuery))))) {
                String raw = new String(response.readAllBytes(), StandardCharsets.UTF_8);
                List<SearchLogTermsResponse.SearchLogTermsBucket> buckets = parseFieldValuesBuckets(raw, query.groupBy());
                for (SearchLogTermsResponse.SearchLogTermsBucket bucket : buckets) {
                    // Topic groupings drop placeholder keys such as "total", "hits", "<missing>"
                    // or blank keys, so the reply lists real topics only.
                    if (topicGroup && isSyntheticBucketKey(bucket.getKey())) {
                        continue;
                    }
                    mergedBuckets.merge(bucket.getKey(), bucket.getCount(), Math::max);
                }
            } catch (Exception e) {
                log.debug("Could not resolve terms via field_values endpoint for field {}; trying fallback", groupByField, e);
            }
        }
        if (!mergedBuckets.isEmpty()) {
            List<SearchLogTermsResponse.SearchLogTermsBucket> buckets = mergedBuckets.entrySet().stream()
                    .map(entry -> new SearchLogTermsResponse.SearchLogTermsBucket(entry.getKey(), entry.getValue()))
                    .toList();
            return new SearchLogTermsResponse(buckets);
        }

        log.debug("No buckets returned by field_values metadata endpoint, falling back to stats query");
        String encodedQuery = "query=" + URLEncoder.encode(queries.termsQuery(), StandardCharsets.UTF_8);
        try (var response = retryQuery(() -> queryClient.statsAsync(builder -> builder.POST(BodyPublishers.ofString(encodedQuery))))) {
            JsonNode root = JsonUtils.readTree(new String(response.readAllBytes(), StandardCharsets.UTF_8));
            List<SearchLogTermsResponse.SearchLogTermsBucket> buckets = new ArrayList<>();
            JsonNode results = root.path("data").path("result");
            // In the fallback, the key comes from the topic fields for a topic grouping, and
            // otherwise from the mapped group-by path. Failing that, it is the first metric field
            // other than __name__ with non-blank text, and finally the literal "<missing>".
            String requestedGroupByPath = VictoriaQuery.queryPath(query.groupBy());

            for (JsonNode result : results) {
                JsonNode metric = result.path("metric");
                String key;
                if (isTopicGroupBy(query.groupBy())) {
                    key = firstNonBlankText(metric, "metadata.$topic", "metadata.topic", "topic");
                } else {
                    key = metric.path(requestedGroupByPath).asText(null);
                }
                if (key == null || key.isBlank()) {
                    Iterator<String> names = metric.fieldNames();
                    // The loop stops at the first field that yields non-blank text; __name__ is
                    // skipped by keeping the key null.
                    while (names.hasNext() && (key == null || key.isBlank())) {
                        String name = names.next();
                        key = "__name__".equals(name) ? null : metric.path(name).asText();
                    }
                }
                if (key == null || key.isBlank()) {
                    key = "<missing>";
                }
                if (topicGroup && isSyntheticBucketKey(key)) {
                    continue;
                }
                long count = result.path("value").get(1).asLong();
                buckets.add(new SearchLogTermsResponse.SearchLogTermsBucket(key, count));
            }
            return new SearchLogTermsResponse(buckets);
        }
    }

    /**
     * Maps the group-by name first, so "topic" becomes metadata.$topic. Any topic path expands to
     * both topic fields, because documents may carry either one. A null or blank group-by gives an
     * empty list, which skips the field-values loop and goes straight to the fallback.
     */
    private static List<String> topicFieldCandidates(String groupBy) {
        String mapped = VictoriaQuery.queryPath(groupBy);
        if (mapped == null || mapped.isBlank()) {
            return List.of();
        }
        if ("metadata.$topic".equals(mapped) || "metadata.topic".equals(mapped)) {
            return List.of("metadata.$topic", "metadata.topic");
        }
        return List.of(mapped);
    }

    private static boolean isTopicGroupBy(String groupBy) {
        String mapped = VictoriaQuery.queryPath(groupBy);
        return "metadata.$topic".equals(mapped) || "metadata.topic".equals(mapped);
    }

    /**
     * Trims and lower-cases the key before comparing, so " Total " is treated as synthetic. A null
     * key also counts as synthetic.
     */
    private static boolean isSyntheticBucketKey(String key) {
        if (key == null) {
            return true;
        }
        String normalized = key.trim().toLowerCase();
        return normalized.isBlank()
                || "total".equals(normalized)
                || "hits".equals(normalized)
                ||"<missing>".equals(normalized);
    }

    /**
     * Reads one JSON object per line. The key is the first non-blank value of value, name, the
     * unmapped group-by name or field. The count is the first parsable hits, count or total, and 0
     * when none parses. Non-object lines, blank keys and malformed lines are skipped, so one bad
     * line does not lose the rest.
     */
    private static List<SearchLogTermsResponse.SearchLogTermsBucket> parseFieldValuesBuckets(String raw, String requestedGroupBy) {
        List<SearchLogTermsResponse.SearchLogTermsBucket> buckets = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return buckets;
        }
        for (String line : raw.lines().toList()) {
            if (line == null || line.isBlank()) {
                continue;
            }
            try {
                JsonNode node = JacksonSerializer.defaultObjectMapper.readTree(line);
                if (!node.isObject()) {
                    continue;
                }
                String key = firstNonBlankText(node, "value", "name", requestedGroupBy, "field");
                long count = firstLong(node, "hits", "count", "total");
                if (key != null && !key.isBlank()) {
                    buckets.add(new SearchLogTermsResponse.SearchLogTermsBucket(key, count));
                }
            } catch (Exception ignored) {
                // Ignore malformed line.
            }
        }
        return buckets;
    }

    /**
     * A numeric node is read with asLong, which truncates decimals. Text is parsed as a long, and
     * text that does not parse moves on to the next key. For example, {"hits":"12"} gives 12, and
     * {"hits":"x","count":3} gives 3. The result is 0 when no key matches.
     */
    private static long firstLong(JsonNode node, String... keys) {
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            JsonNode value = node.get(key);
            if (value == null || value.isNull()) {
                continue;
            }
            if (value.isNumber()) {
                return value.asLong();
            }
            String text = value.asText();
            if (text == null || text.isBlank()) {
                continue;
            }
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException ignored) {
                // try next key
            }
        }
        return 0L;
    }

    /**
     * The bucket mode defaults to "terms". In date_histogram mode the timestamp comes from the
     * first metric field starting with "_time". In terms mode the key comes from the mapped
     * group-by field, with "timestamp" read as "_time". A series label joins the non-blank
     * split-by values with ", ".
     */
    @Override
    @SneakyThrows
    public SearchLogStatsResponse handle(SearchLogStats query, Sender sender) {
        query = ApplicationLogAccess.scope(query);
        if (!configuration.queryMode().isExecutionEnabled()) {
            return emptyStatsResponse();
        }
        flushBeforeQuery(query);

        var queries = new VictoriaQuery(query);
        if (configuration.queryMode().isLoggingEnabled()) {
            logGeneratedQuery("statsAggQuery", queries.statsAggQuery());
        }

        String encodedQuery = "query=" + URLEncoder.encode(queries.statsAggQuery(), StandardCharsets.UTF_8);
        try (var response = retryQuery(() -> queryClient.statsAsync(builder -> builder.POST(BodyPublishers.ofString(encodedQuery))))) {
            JsonNode root = JsonUtils.readTree(new String(response.readAllBytes(), StandardCharsets.UTF_8));
            List<SearchLogStatsResponse.SearchLogStatsBucket> buckets = new ArrayList<>();
            JsonNode results = root.path("data").path("result");
            String bucketMode = query.bucketMode() == null ? "terms" : query.bucketMode().toLowerCase();

            for (JsonNode result : results) {
                JsonNode metric = result.path("metric");
                String timestamp = null;
                String key = null;
                if (metric != null && metric.isObject()) {
                    if ("date_histogram".equals(bucketMode)) {
                        Iterator<String> names = metric.fieldNames();
                        while (names.hasNext()) {
                            String name = names.next();
                            if (name != null && name.startsWith("_time")) {
                                timestamp = metric.path(name).asText();
                                break;
                            }
                        }
                    } else {
                        String groupBy = query.groupBy();
                        if ("timestamp".equals(groupBy)) {
                            groupBy = "_time";
                        }
                        key = metric.path(VictoriaQuery.queryPath(groupBy)).asText();
                    }
                }
                // In terms mode no timestamp is set, so it stays null; normalizing only converts
                // ISO instants.
                timestamp = normalizeBucketTimestamp(timestamp);

                String series = null;
                List<String> splitBy = query.splitByFields();
                if (metric != null && metric.isObject() && splitBy != null && !splitBy.isEmpty()) {
                    List<String> parts = new ArrayList<>();
                    for (String split : splitBy) {
                        if (split == null || split.isBlank()) continue;
                        String mapped = VictoriaQuery.queryPath(split);
                        String v = metric.path(mapped).asText();
                        if (v != null && !v.isBlank()) {
                            parts.add(v);
                        }
                    }
                    // For example, split-by fields level and node with values "ERROR" and "n1"
                    // give the series "ERROR, n1". Blank values are left out, so the series may be
                    // empty.
                    series = String.join(", ", parts);
                }

                JsonNode value = result.path("value");
                String rawAggregated = value != null && value.isArray() && value.size() > 1 ? value.get(1).asText() : null;
                double aggregated = parseAggregatedValue(rawAggregated, query);
                // Only a count aggregation fills the count field, rounded from the double, so
                // "17.6" becomes 18. Every other aggregation reports 0 here and puts its result in
                // the aggregated value alone.
                long count = "count".equalsIgnoreCase(query.aggregation()) ? Math.round(aggregated) : 0L;
                buckets.add(new SearchLogStatsResponse.SearchLogStatsBucket(timestamp, key, series, count, aggregated));
            }
            return new SearchLogStatsResponse(buckets);
        }
    }

    /**
     * This handler does no access scoping. Each row summarizes one branch id of the trace. A
     * branch id whose part after the last underscore is all digits is split into an origin type
     * and an origin index. For example, "OrderPlaced_12345" gives "OrderPlaced" and "12345". Ids
     * such as "_12", "abc_" or "a_b1" leave both origin fields empty. A row that fails to parse is
     * logged and skipped.
     */
    @Override
    @SneakyThrows
    public SearchTraceBranchesResponse handle(SearchTraceBranches query, Sender sender) {
        if (!configuration.queryMode().isExecutionEnabled()) {
            return new SearchTraceBranchesResponse(List.of());
        }
        flushBeforeQuery(query);

        var branchQueries = new VictoriaQuery(query);
        if (configuration.queryMode().isLoggingEnabled()) {
            logGeneratedQuery("branchesQuery", branchQueries.branchesQuery());
        }

        String encodedQuery = "query=" + URLEncoder.encode(branchQueries.branchesQuery(), StandardCharsets.UTF_8);
        try (var response = retryQuery(() -> queryClient.queryAsync(builder -> builder.POST(BodyPublishers.ofString(encodedQuery))))) {
            String raw = new String(response.readAllBytes(), StandardCharsets.UTF_8);
            List<SearchTraceBranchesResponse.BranchSummary> branches = new ArrayList<>();
            for (String line : raw.lines().toList()) {
                if (line == null || line.isBlank()) {
                    continue;
                }
                try {
                    JsonNode node = JacksonSerializer.defaultObjectMapper.readTree(line);
                    String branchId = firstNonBlankText(node, "metadata.$trace.$branchId");
                    if (branchId == null || branchId.isBlank()) {
                        continue;
                    }

                    long total = firstLong(node, "total");
                    long businessCount = firstLong(node, "business_count");
                    String earliest = firstNonBlankText(node, "earliest");
                    String latest = firstNonBlankText(node, "latest");

                    String originSimpleType = "";
                    String originMessageIndex = "";
                    // sep > 0 rejects a leading underscore, and the upper bound rejects an
                    // underscore with nothing after it.
                    int sep = branchId.lastIndexOf('_');
                    if (sep > 0 && sep < branchId.length() - 1) {
                        String tail = branchId.substring(sep + 1);
                        boolean numericTail = !tail.isEmpty() && tail.chars().allMatch(Character::isDigit);
                        if (numericTail) {
                            originSimpleType = branchId.substring(0, sep);
                            originMessageIndex = tail;
                        }
                    }

                    branches.add(new SearchTraceBranchesResponse.BranchSummary(
                            branchId,
                            total,
                            businessCount,
                            earliest,
                            latest,
                            originSimpleType,
                            originMessageIndex
                    ));
                } catch (Exception parseError) {
                    log.debug("Could not parse branch summary row: {}", line, parseError);
                }
            }
            return new SearchTraceBranchesResponse(branches);
        }
    }

    /**
     * Numeric text is parsed directly. Otherwise, only when the value path looks like a time field
     * is the text read as an ISO instant and returned as epoch seconds, as with min(_time). A null
     * or non-time value path, or text that does not parse, gives 0.0.
     */
    private static double parseAggregatedValue(String rawAggregated, SearchLogStats query) {
        if (rawAggregated == null || rawAggregated.isBlank()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(rawAggregated);
        } catch (NumberFormatException ignored) {
            String valuePath = query.valuePath();
            if (valuePath != null) {
                String normalized = valuePath.trim().toLowerCase();
                boolean timeLike = "timestamp".equals(normalized)
                        || "_time".equals(normalized)
                        || "@timestamp".equals(normalized)
                        || "ingest_timestamp".equals(normalized)
                        || normalized.endsWith("timestamp")
                        || normalized.endsWith("_time");
                if (!timeLike) {
                    return 0.0;
                }
                try {
                    return Instant.parse(rawAggregated).getEpochSecond();
                } catch (Exception ignoredParseError) {
                    return 0.0;
                }
            }
            return 0.0;
        }
    }

    /**
     * Each non-blank line is sanitized and mapped to an IndexedDocument. When the mapped metadata
     * is missing or empty, it is rebuilt from the flattened "metadata.*" fields of the row.
     * Headers are then sanitized according to the message type. Invalid JSON is wrapped in a
     * RuntimeException, which ends the whole list.
     */
    List<IndexedDocument> getDocuments(String content) {
        return content.lines()
                .filter(line -> !line.isBlank())
                .map(line -> {
                    try {
                        JsonNode node = sanitizeLogNode(JacksonSerializer.defaultObjectMapper.readTree(line));
                        IndexedDocument document = JacksonSerializer.defaultObjectMapper.treeToValue(node, IndexedDocument.class);
                        if (document.getMetadata() == null || document.getMetadata().getEntries().isEmpty()) {
                            Metadata metadata = metadataFromNode(node);
                            if (metadata != null && !metadata.getEntries().isEmpty()) {
                                document.setMetadata(metadata);
                            }
                        }
                        if (document.getMetadata() != null) {
                            Metadata sanitized = DocumentUtils
                                    .sanitizeHeaders(document.getMetadata(), document.getMessageType());
                            document.setMetadata(sanitized);
                            // computeIfPresent only updates a flattened headers property that
                            // already exists. When the sanitized metadata has no headers, the
                            // lambda returns null, and the map then removes that key.
                            document.getAdditionalProperties().computeIfPresent("metadata.headers", (k, v) -> sanitized.get("headers"));
                        }
                        return document;
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }).toList();
    }

    /**
     * Changes the object node in place. Topic is canonicalized from its flattened spellings into
     * "metadata.$topic". _time fills timestamp only when timestamp is missing, null or blank. The
     * internal _stream, _stream_id and _time fields are removed, and _msg becomes message unless a
     * message already exists. Nodes that are not objects are returned unchanged.
     */
    private static JsonNode sanitizeLogNode(JsonNode node) {
        if (!(node instanceof ObjectNode objectNode)) {
            return node;
        }
        JsonNode canonicalTopic = firstNonBlankJsonNode(objectNode, "metadata.$topic", "metadata.topic", "topic");
        if (canonicalTopic != null) {
            objectNode.set("metadata.$topic", canonicalTopic);
        }
        // The removals run whether or not a topic was found, so the topic survives only under
        // "metadata.$topic".
        objectNode.remove("metadata.topic");
        objectNode.remove("topic");

        JsonNode rawTime = objectNode.get("_time");
        JsonNode currentTimestamp = objectNode.get("timestamp");
        boolean hasTimestamp = currentTimestamp != null && !currentTimestamp.isNull() && currentTimestamp.asText() != null && !currentTimestamp.asText().isBlank();
        if (!hasTimestamp && rawTime != null && !rawTime.isNull()) {
            objectNode.set("timestamp", rawTime);
        }
        objectNode.remove("_stream");
        objectNode.remove("_stream_id");
        objectNode.remove("_time");

        if (!objectNode.has("message") && objectNode.has("_msg")) {
            objectNode.set("message", objectNode.get("_msg"));
        }
        objectNode.remove("_msg");
        return objectNode;
    }

    /**
     * Returns the node itself, unlike firstNonBlankText, so the JSON type of the chosen value is
     * kept when it is copied into another field.
     */
    private static JsonNode firstNonBlankJsonNode(ObjectNode node, String... keys) {
        if (node == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            JsonNode value = node.get(key);
            if (value == null || value.isNull()) {
                continue;
            }
            String text = value.asText();
            if (text != null && !text.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Merges three sources in order. A nested "metadata" object supplies its "entries" object when
     * it has one, and its own fields otherwise. A scalar metadata value is stored as "value". Last
     * come top-level keys such as "metadata.$topic", stored without the prefix, which overwrite
     * earlier entries of the same name. Values are taken with asText, so nested objects become
     * empty strings.
     */
    private static Metadata metadataFromNode(JsonNode node) {
        if (node == null || !node.isObject()) {
            return Metadata.empty();
        }
        Map<String, String> entries = new LinkedHashMap<>();

        JsonNode metadataNode = node.get("metadata");
        if (metadataNode != null) {
            if (metadataNode.isObject()) {
                JsonNode embeddedEntries = metadataNode.get("entries");
                if (embeddedEntries != null && embeddedEntries.isObject()) {
                    embeddedEntries.fields().forEachRemaining(e -> entries.put(e.getKey(), e.getValue().asText()));
                } else {
                    metadataNode.fields().forEachRemaining(e -> entries.put(e.getKey(), e.getValue().asText()));
                }
            } else if (!metadataNode.isNull()) {
                entries.put("value", metadataNode.asText());
            }
        }

        node.fields().forEachRemaining(e -> {
            String key = e.getKey();
            // A key that is exactly "metadata." is skipped, so no entry ends up with an empty
            // name.
            if (key != null && key.startsWith("metadata.") && key.length() > "metadata.".length()) {
                entries.put(key.substring("metadata.".length()), e.getValue().asText());
            }
        });

        return entries.isEmpty() ? Metadata.empty() : Metadata.of(entries);
    }

    /**
     * Returns the text of the first key whose node exists, is not null and has non-blank text;
     * otherwise null. Numbers yield their decimal text, while object and array nodes give empty
     * text and are skipped.
     */
    private static String firstNonBlankText(JsonNode node, String... keys) {
        if (node == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            JsonNode value = node.get(key);
            if (value == null || value.isNull()) {
                continue;
            }
            String text = value.asText();
            if (text != null && !text.isBlank()) {
                return text;
            }
        }
        return null;
    }

    /**
     * Ignores a blank candidate and adopts any candidate when nothing is held yet. Otherwise the
     * two values are compared as parsed instants, but the original strings are returned. Text that
     * is not ISO-8601 makes Instant.parse throw.
     */
    private static String minTimestamp(String current, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank()) {
            return candidate;
        }
        return Instant.parse(candidate).isBefore(Instant.parse(current)) ? candidate : current;
    }

    private static String maxTimestamp(String current, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank()) {
            return candidate;
        }
        return Instant.parse(candidate).isAfter(Instant.parse(current)) ? candidate : current;
    }

    /**
     * Uses custom {@link HttpRetryHandler}.
     */
    public <T> T retryQuery(Supplier<CompletableFuture<HttpResponse<T>>> request) {
        // Takes a supplier rather than a started future, so the handler can call it to obtain the
        // request itself. The value returned is the response body type, such as an InputStream.
        return HttpRetryHandler.retry(request, HttpRetryHandler.RetryPurpose.QUERY);
    }

    /**
     * Same delegation under the ingest retry purpose. ingest treats a null result as a failed
     * delivery.
     */
    public <T> T retryIngest(Supplier<CompletableFuture<HttpResponse<T>>> request) {
        return HttpRetryHandler.retry(request, HttpRetryHandler.RetryPurpose.INGEST);
    }

    /**
     * Skips null and blank queries, which happens when a query such as the category overview does
     * not apply to this request.
     */
    private void logGeneratedQuery(String queryName, String query) {
        if (query == null || query.isBlank()) {
            return;
        }
        log.info("VictoriaLogsClient {} {}={}", configuration.queryMode(), queryName, query);
    }

    /**
     * Used in no-op mode, so callers get a valid empty result instead of null.
     */
    private static SearchLogResponse emptySearchLogResponse() {
        return new SearchLogResponse(List.of(), null);
    }

    private static SearchLogHistogramResponse emptyHistogramResponse() {
        return new SearchLogHistogramResponse(List.of());
    }

    private static SearchLogTermsResponse emptyTermsResponse() {
        return new SearchLogTermsResponse(List.of());
    }

    private static SearchLogStatsResponse emptyStatsResponse() {
        return new SearchLogStatsResponse(List.of());
    }

    /**
     * Null or blank input is returned unchanged, and so is text made only of digits and dots. An
     * ISO instant becomes its epoch-millisecond string. Anything else that fails to parse is
     * returned as it is, so bucket keys in other formats pass through.
     */
    static String normalizeBucketTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) {
            return timestamp;
        }
        boolean isNumeric = timestamp.chars().allMatch(ch -> (ch >= '0' && ch <= '9') || ch == '.');
        if (isNumeric) {
            return timestamp;
        }
        try {
            return String.valueOf(Instant.parse(timestamp).toEpochMilli());
        } catch (Exception ignored) {
            return timestamp;
        }
    }

    /**
     * A thin wrapper that binds the shared HttpClient to one set of endpoint URIs and credentials.
     * Every method sends asynchronously and yields a stream that is already decompressed when the
     * server answers with gzip.
     */
    static class Client {
        private final HttpClient client;
        private final VictoriaLogsClient.ClientConfiguration configuration;

        Client(HttpClient client,
               VictoriaLogsClient.ClientConfiguration configuration) {
            this.client = client;
            this.configuration = configuration;
        }

        /**
         * The content type is newline-delimited JSON. The caller's operator supplies the gzip
         * Content-Encoding and the POST body.
         */
        CompletableFuture<HttpResponse<InputStream>> ingestAsync(UnaryOperator<HttpRequest.Builder> operator) {
            return client.sendAsync(buildRequest(configuration.ingestUri(), "application/x-ndjson", operator),
                                    this::gzipAwareBodyHandler);
        }

        /**
         * Sends no Content-Type and discards the body. With the identity operator no method or
         * body is set, so the builder's default method is used.
         */
        CompletableFuture<HttpResponse<Void>> forceFlush() {
            return client.sendAsync(buildRequest(configuration.forceFlushUri(), null,  UnaryOperator.identity()),
                    HttpResponse.BodyHandlers.discarding());
        }

        /**
         * queryAsync, statsAsync and fieldValuesAsync differ only in their URI, and all send
         * form-encoded bodies.
         */
        CompletableFuture<HttpResponse<InputStream>> queryAsync(UnaryOperator<HttpRequest.Builder> operator) {
            return client.sendAsync(
                    buildRequest(configuration.queryUri(), "application/x-www-form-urlencoded", operator),
                    this::gzipAwareBodyHandler);
        }

        CompletableFuture<HttpResponse<InputStream>> statsAsync(UnaryOperator<HttpRequest.Builder> operator) {
            return client.sendAsync(
                    buildRequest(configuration.statsQueryUri(), "application/x-www-form-urlencoded", operator),
                    this::gzipAwareBodyHandler);
        }

        CompletableFuture<HttpResponse<InputStream>> fieldValuesAsync(UnaryOperator<HttpRequest.Builder> operator) {
            return client.sendAsync(
                    buildRequest(configuration.fieldValuesUri(), "application/x-www-form-urlencoded", operator),
                    this::gzipAwareBodyHandler);
        }

        /**
         * buildRequest asks for gzip. The JDK HttpClient does not decompress bodies by itself, so
         * a gzip reply is wrapped in a GZIPInputStream. The header must equal "gzip" exactly; any
         * other value is passed through raw.
         */
        private BodySubscriber<InputStream> gzipAwareBodyHandler(HttpResponse.ResponseInfo responseInfo) {
            if (responseInfo.headers()
                    .firstValue("Content-Encoding")
                    .filter(encoding -> "gzip".equals(encoding))
                    .isPresent()) {
                return BodySubscribers.mapping(
                        BodySubscribers.ofInputStream(),
                        this::wrapWithGzipStream
                );
            }
            return BodySubscribers.ofInputStream();
        }

        @SneakyThrows
        private GZIPInputStream wrapWithGzipStream(InputStream in) {
            return new GZIPInputStream(in);
        }

        /**
         * Sets the common headers first and applies the operator last, so callers add the method,
         * the body and any headers of their own. Authorization is always sent; VL-Debug,
         * Content-Type and ProjectID only when configured or given.
         */
        private HttpRequest buildRequest(URI uri, String contentType, UnaryOperator<HttpRequest.Builder> operator) {
            var builder = HttpRequest.newBuilder()
                    .uri(uri)
                    .header("Accept-Encoding", "gzip")
                    .header("Authorization", configuration.authenticationHeader());
            if (configuration.debugEnabled()) {
                builder = builder.header("VL-Debug", "1");
            }
            if (contentType != null) {
                builder = builder.header("Content-Type", contentType);
            }
            if (configuration.projectIdHeader() != null) {
                builder = builder.header("ProjectID", configuration.projectIdHeader());
            }
            return operator.apply(builder).build();
        }
    }

    /**
     * One record serves both roles, and the URIs a role does not use are left null. Each factory
     * checks only the URIs its role needs and throws IllegalStateException naming any that are
     * missing.
     */
    record ClientConfiguration(
            String authenticationHeader,
            String projectIdHeader,
            boolean debugEnabled,
            boolean forceFlushAllowed,
            URI ingestUri,
            URI queryUri,
            URI statsQueryUri,
            URI fieldValuesUri,
            URI forceFlushUri
    ) {
        static ClientConfiguration forIngest(
                String username,
                String password,
                Integer projectId,
                boolean debugEnabled,
                boolean forceFlushAllowed,
                URI ingestUri,
                URI forceFlushUri) {
            return new ClientConfiguration(
                    basicAuthentication(username, password),
                    projectHeader(projectId),
                    debugEnabled,
                    forceFlushAllowed,
                    requireUri(ingestUri, "ingestUri"),
                    null,
                    null,
                    null,
                    requireUri(forceFlushUri, "forceFlushUri")
            );
        }

        /**
         * Query clients never send the debug header, and their own forceFlushAllowed is false.
         * flushBeforeQuery reads the top-level configuration and flushes through the ingest
         * client.
         */
        static ClientConfiguration forQuery(
                String username,
                String password,
                Integer projectId,
                URI queryUri,
                URI statsQueryUri,
                URI fieldValuesUri,
                URI forceFlushUri) {
            return new ClientConfiguration(
                    basicAuthentication(username, password),
                    projectHeader(projectId),
                    false,
                    false,
                    null,
                    requireUri(queryUri, "queryUri"),
                    requireUri(statsQueryUri, "statsQueryUri"),
                    requireUri(fieldValuesUri, "fieldValuesUri"),
                    requireUri(forceFlushUri, "forceFlushUri")
            );
        }

        /**
         * Builds a Basic header from "username:password", UTF-8 encoded and then Base64 encoded.
         */
        private static String basicAuthentication(String username, String password) {
            return "Basic " + Base64.getEncoder()
                    .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * A null project id yields a null header value, and buildRequest then leaves out the
         * ProjectID header.
         */
        private static String projectHeader(Integer projectId) {
            return Optional.ofNullable(projectId).map(Object::toString).orElse(null);
        }

        private static URI requireUri(URI uri, String name) {
            if (uri == null) {
                throw new IllegalStateException(name + " is not configured");
            }
            return uri;
        }
    }

    /**
     * Holds the query strings for one request. Each constructor fills only the fields its request
     * kind uses and leaves the rest null. The static builders share one shape: a stream selector
     * in braces, an optional term clause, facet clauses, a time range, and then pipe stages, all
     * joined by spaces. Where the builder calls validateApplicationLogsFilters, a
     * ValidationException can be thrown while the record is constructed.
     */
    record VictoriaQuery(
            String dataQuery,
            String statsQuery,
            String histogramQuery,
            String termsQuery,
            String termsMetadataFilterQuery,
            String statsAggQuery,
            String earliestQuery,
            String overallTimeBoundsQuery,
            String messageTypeCategoryCountsQuery,
            String categoryEarliestQuery,
            String messageTypeTimeBoundsQuery,
            String categoryOverviewQuery,
            String branchesQuery
    ) {
        /**
         * Facets whose values may carry a message index, from which a time window can be derived
         * or whose presence lifts the default 24-hour window.
         */
        private static final Set<String> TRACE_INDEX_FACETS = Set.of(
                "metadata.$traceId",
                "metadata.$correlationId",
                "messageIndex",
                "metadata.$trace.$branchId");
        /**
         * Captures the trailing digits after the last underscore, so "Type_12345" yields "12345".
         */
        private static final Pattern BRANCH_INDEX_SUFFIX = Pattern.compile("_(\\d+)$");
        private static final String APPLICATION_LOGS_CATEGORY = "application_logs";
        /**
         * The fields that queries scoped to the application_logs category may filter on. The check
         * uses names after queryPath mapping, so "timestamp" and "_time" both pass.
         */
        private static final Set<String> APPLICATION_LOGS_ALLOWED_FIELDS = Set.of(
                "fzc.retentionTier",
                "fzc.logCategory",
                "clusterId",
                "application",
                "applicationId",
                "applicationType",
                "applicationSize",
                "deploymentId",
                "_msg",
                "taskId",
                "node",
                "level",
                "logger",
                "thread",
                "timestamp",
                "_time"
        );
        private static final List<String> MESSAGE_SEARCH_FIELDS = SearchText.MESSAGE_FIELDS;

        /**
         * Builds every query a search may need. The handler still decides which ones actually run.
         */
        VictoriaQuery(SearchLog query) {
            this(data(query), stats(query), null, null, null, null,
                 earliest(query), overallTimeBounds(query), messageTypeCategoryCounts(query),
                 categoryEarliest(query), messageTypeTimeBounds(query), categoryOverview(query),
                 null);
        }

        VictoriaQuery(SearchLogHistogram query) {
            this(null, null, histogram(query), null, null, null, null, null, null, null, null, null,
                 null);
        }

        VictoriaQuery(SearchLogTerms query) {
            this(null, null, null, terms(query), termsMetadataFilter(query), null, null, null, null, null, null, null,
                 null);
        }

        VictoriaQuery(SearchLogStats query) {
            this(null, null, null, null, null, statsAgg(query), null, null, null, null, null, null,
                 null);
        }

        VictoriaQuery(SearchTraceBranches query) {
            this(null, null, null, null, null, null, null, null, null, null, null, null,
                 branches(query));
        }

        /**
         * null becomes the literal null, and Numbers and numeric strings such as "42" or "-3.5"
         * stay unquoted. Text already wrapped in quotes has those quotes removed, its content
         * escaped and the quotes added back. Any other text is escaped and quoted, so ab"c becomes
         * "ab\"c". Instants become their quoted ISO form.
         */
        private static String format(Object v) {
            if (v == null) return "null";
            if (v instanceof Number) return v.toString();
            String s = v.toString();
            if (s.matches("^-?\\d+(\\.\\d+)?$")) return s;
            if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
                return "\"%s\"".formatted(escapeForVLogString(s.substring(1, s.length() - 1)));
            }
            return "\"%s\"".formatted(escapeForVLogString(s));
        }

        /**
         * Time bounds are written unquoted, straight from toString, and null gives an empty
         * string.
         */
        private static String formatTime(Object v) {
            if (v == null) return "";
            return v.toString();
        }

        /**
         * Maps API field names to the stored ones: timestamp to _time, message to _msg, topic to
         * metadata.$topic. All other names pass through unchanged.
         */
        private static String queryPath(String path) {
            if (path == null) {
                return null;
            }
            return switch (path) {
                case "timestamp" -> "_time";
                case "message" -> "_msg";
                case "topic" -> "metadata.$topic";
                default -> path;
            };
        }

        /**
         * Time values are excluded by matching anything outside the value. An absent level is
         * excluded by requiring a non-empty level. A topic is excluded from both topic fields.
         * messageType values are upper-cased, so "command" becomes messageType:!="COMMAND".
         */
        private static String excludeClause(String facetPath, Object value) {
            if ("_time".equals(facetPath)) {
                String formatted = format(value);
                return "(%s:<%s or %s:>%s)".formatted(facetPath, formatted, facetPath, formatted);
            }
            if ("level".equals(facetPath) && "__absent__".equals(String.valueOf(value))) {
                return "(level:* and level:!=\"\")";
            }
            if ("metadata.$topic".equals(facetPath) || "metadata.topic".equals(facetPath)) {
                String formatted = format(value);
                return "(metadata.$topic:!=%s and metadata.topic:!=%s)".formatted(formatted, formatted);
            }
            if ("messageType".equals(facetPath)) value = String.valueOf(value).toUpperCase(Locale.ROOT);
            return "%s:!=%s".formatted(expressionPath(facetPath), format(value));
        }

        /**
         * "__absent__" for level matches rows with no level or an empty one. _msg values use a
         * substring match instead of equality. A topic value matches either topic field.
         */
        private static String includeClause(String facetPath, Object value) {
            if ("level".equals(facetPath) && "__absent__".equals(String.valueOf(value))) {
                return "(!level:* or level:=\"\")";
            }
            if ("_msg".equals(facetPath)) {
                return "_msg:contains_common_case(\"%s\")".formatted(escapeForVLogString(String.valueOf(value)));
            }
            if ("metadata.$topic".equals(facetPath) || "metadata.topic".equals(facetPath)) {
                String formatted = format(value);
                return "(metadata.$topic:=%s or metadata.topic:=%s)".formatted(formatted, formatted);
            }
            return "%s:=%s".formatted(expressionPath(facetPath), format(value));
        }

        /**
         * Names made only of letters, digits, "_", "$" and "." pass through as they are. Any other
         * name is wrapped in backticks with inner backticks doubled, so "http-status" becomes
         * `http-status`.
         */
        private static String expressionPath(String path) {
            String mapped = queryPath(path);
            if (mapped == null || mapped.isBlank()) {
                return mapped;
            }
            boolean safe = mapped.chars().allMatch(ch ->
                    (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '_'
                    || ch == '$'
                    || ch == '.');
            if (safe) {
                return mapped;
            }
            return "`%s`".formatted(mapped.replace("`", "``"));
        }

        /**
         * The interval defaults to "1m" and may contain only letters, digits and dots. "5m"
         * passes, while "1 h" or "" raise a ValidationException.
         */
        private static String bucketInterval(String interval) {
            String value = Optional.ofNullable(interval).orElse("1m");
            boolean valid = !value.isBlank() && value.chars().allMatch(ch ->
                    (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '.');
            if (!valid) {
                throw invalidQuery("Unsupported interval: " + interval);
            }
            return value;
        }

        /**
         * A leading (?i) makes the match case-insensitive, and (?-i) is simply dropped. A term in
         * double quotes becomes an anchored exact regex. Any other term has its asterisks removed
         * and becomes a substring regex. The regex is then escaped again for a quoted string, so
         * foo.bar becomes .*foo\\.bar.* inside the quotes. Application-log scope searches message,
         * logger and taskId; other queries search every message field.
         */
        private static String termClause(String term, List<FacetFilter> facetFilters) {
            String raw = term == null ? "" : term.trim();
            boolean caseInsensitive = false;
            if (raw.startsWith("(?i)")) {
                caseInsensitive = true;
                raw = raw.substring("(?i)".length()).trim();
            } else if (raw.startsWith("(?-i)")) {
                raw = raw.substring("(?-i)".length()).trim();
            }

            boolean exact = raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"");
            if (exact) {
                raw = raw.substring(1, raw.length() - 1).replace("\\\"", "\"");
            } else {
                // Wildcard '*' is implied by default matching in this query builder.
                raw = raw.replace("*", "").trim();
            }

            String pattern;
            if (exact) {
                pattern = "^" + escapeRegex(raw) + "$";
            } else {
                pattern = ".*" + escapeRegex(raw) + ".*";
            }
            if (caseInsensitive) {
                pattern = "(?i)" + pattern;
            }
            // Backslashes are doubled before quotes are escaped. Reversing the order would double
            // the backslashes just added in front of the quotes.
            pattern = pattern.replace("\\", "\\\\");
            pattern = pattern.replace("\"", "\\\"");

            if (isApplicationLogsScoped(facetFilters)) {
                return "(message:~\"%s\" or logger:~\"%s\" or taskId:~\"%s\")".formatted(pattern, pattern, pattern);
            }
            return regexAnyMessageFieldClause(pattern);
        }

        /**
         * Produces "(f1:~"p" or f2:~"p" ...)" across the shared message field list, so a row
         * matches when any one field matches.
         */
        private static String regexAnyMessageFieldClause(String pattern) {
            return MESSAGE_SEARCH_FIELDS.stream()
                    .map(field -> "%s:~\"%s\"".formatted(field, pattern))
                    .collect(Collectors.joining(" or ", "(", ")"));
        }

        /**
         * Backslashes are escaped before quotes, so the backslash added in front of a quote is not
         * escaped a second time.
         */
        private static String escapeForVLogString(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }
            return value.replace("\\", "\\\\")
                    .replace("\"", "\\\"");
        }

        /**
         * Backslashes go first, so the backslashes inserted for the other metacharacters are not
         * escaped again.
         */
        private static String escapeRegex(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }
            return value
                    .replace("\\", "\\\\")
                    .replace(".", "\\.")
                    .replace("^", "\\^")
                    .replace("$", "\\$")
                    .replace("|", "\\|")
                    .replace("?", "\\?")
                    .replace("+", "\\+")
                    .replace("*", "\\*")
                    .replace("(", "\\(")
                    .replace(")", "\\)")
                    .replace("[", "\\[")
                    .replace("]", "\\]")
                    .replace("{", "\\{")
                    .replace("}", "\\}");
        }

        /**
         * Negated values are skipped. Others lose a trailing L and keep only digits after a final
         * underscore, then are parsed as a long. The first value that parses becomes the start
         * instant through IndexUtils.timestampFromIndex. For example, "OrderPlaced_12345L" becomes
         * "OrderPlaced_12345" and then 12345. Values that do not parse are passed over.
         */
        private static Optional<Instant> deriveStartFromTraceFacets(List<FacetFilter> facetFilters) {
            if (facetFilters == null || facetFilters.isEmpty()) {
                return Optional.empty();
            }
            for (FacetFilter facet : facetFilters) {
                if (!TRACE_INDEX_FACETS.contains(facet.facetName())) {
                    continue;
                }
                List<Object> values = facet.values();
                if (values == null || values.isEmpty()) {
                    continue;
                }
                for (Object v : values) {
                    String raw = String.valueOf(v).trim();
                    if (raw.startsWith("!")) {
                        continue;
                    }
                    if (raw.endsWith("L") || raw.endsWith("l")) {
                        raw = raw.substring(0, raw.length() - 1);
                    }
                    Matcher branchMatch = BRANCH_INDEX_SUFFIX.matcher(raw);
                    if (branchMatch.find()) {
                        raw = branchMatch.group(1);
                    }
                    try {
                        long index = Long.parseLong(raw);
                        return Optional.of(IndexUtils.timestampFromIndex(index));
                    } catch (Exception ignored) {
                        // Best effort only.
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * True when any trace facet has a non-blank value without a leading "!". Such a query may
         * then run with no time window at all.
         */
        private static boolean hasExactTraceFacet(List<FacetFilter> facetFilters) {
            if (facetFilters == null || facetFilters.isEmpty()) {
                return false;
            }
            for (FacetFilter facet : facetFilters) {
                if (!TRACE_INDEX_FACETS.contains(facet.facetName())) {
                    continue;
                }
                List<Object> values = facet.values();
                if (values == null || values.isEmpty()) {
                    continue;
                }
                for (Object v : values) {
                    String raw = String.valueOf(v).trim();
                    if (!raw.isBlank() && !raw.startsWith("!")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Time fields become unquoted ranges, for example _time:[min,max) when both bounds exist,
         * or _time:>=min when only the lower bound is set. Other fields get quoted >= and <
         * bounds. Without an explicit time range, a window runs from the trace-derived start to
         * now. An exact trace facet that gives no start leaves the query unbounded, and otherwise
         * the last 24 hours apply.
         */
        private static void appendSortableFiltersWithTimeRange(
                List<String> filters, List<SortableFilter<?>> sortableFilters, List<FacetFilter> facetFilters) {
            var effectiveFilters = Optional.ofNullable(sortableFilters).orElse(List.of());
            boolean hasTimeRange = false;
            for (SortableFilter<?> sortable : effectiveFilters) {
                String originalPath = sortable.getPath();
                String path = queryPath(originalPath);
                String field = expressionPath(originalPath);
                boolean isTimeRange = isTimeField(path, originalPath);
                if (isTimeRange) {
                    // The range is half-open: the lower bound is included and the upper bound
                    // excluded, matching getMaxExclusive.
                    if (sortable.getMin() != null && sortable.getMaxExclusive() != null) {
                        filters.add("%s:[%s,%s)".formatted(
                                field, formatTime(sortable.getMin()), formatTime(sortable.getMaxExclusive())));
                    } else if (sortable.getMin() != null) {
                        filters.add("%s:>=%s".formatted(field, formatTime(sortable.getMin())));
                    } else if (sortable.getMaxExclusive() != null) {
                        filters.add("%s:<%s".formatted(field, formatTime(sortable.getMaxExclusive())));
                    }
                    if (sortable.getMin() != null || sortable.getMaxExclusive() != null) {
                        hasTimeRange = true;
                    }
                    continue;
                }

                if (sortable.getMin() != null) {
                    filters.add("%s:>=%s".formatted(field, format(sortable.getMin())));
                }
                if (sortable.getMaxExclusive() != null) {
                    filters.add("%s:<%s".formatted(field, format(sortable.getMaxExclusive())));
                }
            }

            // An explicit time range always wins, so neither the trace window nor the 24-hour
            // default is added on top of it.
            if (hasTimeRange) {
                return;
            }

            Optional<Instant> derivedStart = deriveStartFromTraceFacets(facetFilters);
            if (derivedStart.isPresent()) {
                filters.add("_time:>=%s".formatted(format(derivedStart.get())));
                filters.add("_time:<%s".formatted(format(Instant.now())));
                return;
            }
            if (hasExactTraceFacet(facetFilters)) {
                return;
            }

            // The default window excludes both ends: strictly after 24 hours ago and strictly
            // before now.
            Instant now = Instant.now();
            Instant min = now.minus(Duration.ofHours(24));
            filters.add("_time:>%s".formatted(format(min)));
            filters.add("_time:<%s".formatted(format(now)));
        }

        private static boolean isTimeField(String mappedPath, String originalPath) {
            if ("_time".equals(mappedPath)) {
                return true;
            }
            if (originalPath == null) {
                return false;
            }
            String normalized = originalPath.trim();
            return "timestamp".equalsIgnoreCase(normalized)
                   || "@timestamp".equalsIgnoreCase(normalized)
                   || "ingest_timestamp".equalsIgnoreCase(normalized)
                   || "_time".equalsIgnoreCase(normalized);
        }

        /**
         * Yields messageType:="X" for one type, messageType:in("A","B") for several distinct
         * types, and null for none.
         */
        private static String messageTypeFilter(List<MessageType> types) {
            if (types == null || types.isEmpty()) {
                return null;
            }
            if (types.size() == 1) {
                return "messageType:=\"%s\"".formatted(escapeForVLogString(types.getFirst().name()));
            }
            String values = types.stream()
                    .map(Enum::name)
                    .distinct()
                    .map(v -> "\"%s\"".formatted(escapeForVLogString(v)))
                    .collect(Collectors.joining(","));
            return "messageType:in(%s)".formatted(values);
        }

        /**
         * Gathers message types from the query list and the single type, unless skipped, plus
         * positive messageType and fzc.logCategory facet values, with messageType values
         * upper-cased. The result looks like {messageType="EVENT" and fzc.logCategory
         * in("a","b")}, using = for one value and in(...) for several. The result is null when
         * nothing was gathered.
         */
        private static String streamSelector(List<MessageType> queryMessageTypes,
                                             MessageType singleMessageType,
                                             List<FacetFilter> facetFilters,
                                             boolean skipQueryMessageTypes) {
            LinkedHashSet<String> messageTypes = new LinkedHashSet<>();
            LinkedHashSet<String> categories = new LinkedHashSet<>();

            // Application-log queries skip the request's own message types, so only facet values
            // shape their selector.
            if (!skipQueryMessageTypes) {
                Optional.ofNullable(queryMessageTypes).orElse(List.of()).forEach(mt -> {
                    if (mt != null) {
                        messageTypes.add(mt.name());
                    }
                });
                if (singleMessageType != null) {
                    messageTypes.add(singleMessageType.name());
                }
            }

            Optional.ofNullable(facetFilters).orElse(List.of()).forEach(facet -> {
                String facetPath = queryPath(facet.facetName());
                if (!"messageType".equals(facetPath) && !"fzc.logCategory".equals(facetPath)) {
                    return;
                }
                Optional.ofNullable(facet.values()).orElse(List.of()).forEach(value -> {
                    String raw = String.valueOf(value);
                    if (raw.startsWith("!")) {
                        return;
                    }
                    if ("messageType".equals(facetPath)) {
                        messageTypes.add(raw.toUpperCase(Locale.ROOT));
                    } else {
                        categories.add(raw);
                    }
                });
            });

            List<String> clauses = new ArrayList<>();
            if (!messageTypes.isEmpty()) {
                if (messageTypes.size() == 1) {
                    clauses.add("messageType=\"%s\"".formatted(escapeForVLogString(messageTypes.iterator().next())));
                } else {
                    String values = messageTypes.stream()
                            .map(v -> "\"%s\"".formatted(escapeForVLogString(v)))
                            .collect(Collectors.joining(","));
                    clauses.add("messageType in(%s)".formatted(values));
                }
            }
            if (!categories.isEmpty()) {
                if (categories.size() == 1) {
                    clauses.add("fzc.logCategory=\"%s\"".formatted(escapeForVLogString(categories.iterator().next())));
                } else {
                    String values = categories.stream()
                            .map(v -> "\"%s\"".formatted(escapeForVLogString(v)))
                            .collect(Collectors.joining(","));
                    clauses.add("fzc.logCategory in(%s)".formatted(values));
                }
            }
            if (clauses.isEmpty()) {
                return null;
            }
            return "{%s}".formatted(String.join(" and ", clauses));
        }

        /**
         * Positive values of these facets already live in the stream selector. appendFacetFilters
         * therefore skips their include clauses but still adds their exclusions.
         */
        private static boolean streamSelectorFacet(String facetPath) {
            return "messageType".equals(facetPath) || "fzc.logCategory".equals(facetPath);
        }

        /**
         * GLOBAL applies a topic facet as it is, CUSTOM_ONLY applies it only to CUSTOM and METRICS
         * rows, and IGNORE drops it.
         */
        private enum TopicFacetScope {
            GLOBAL,
            CUSTOM_ONLY,
            IGNORE
        }

        private static void appendFacetFilters(List<String> filters, List<FacetFilter> facetFilters) {
            appendFacetFilters(filters, facetFilters, null);
        }

        /**
         * Values with a leading "!" become separate exclusion clauses, while the other values are
         * joined with "or" into one clause. Since all clauses are joined with spaces, they must
         * all hold. For example, level values ["ERROR","!DEBUG"] give (level:="ERROR") and
         * level:!="DEBUG".
         */
        private static void appendFacetFilters(List<String> filters, List<FacetFilter> facetFilters,
                                               List<MessageType> messageTypes) {
            Optional.ofNullable(facetFilters).orElse(List.of()).forEach(f -> {
                // Only a facet named "topic", in any case, is scoped by message type. A facet
                // already named "metadata.$topic" is always applied globally.
                TopicFacetScope topicScope = "topic".equalsIgnoreCase(f.facetName())
                        ? topicFacetScope(messageTypes)
                        : TopicFacetScope.GLOBAL;
                if (topicScope == TopicFacetScope.IGNORE) {
                    return;
                }

                var includes = new ArrayList<String>();
                var excludes = new ArrayList<String>();

                f.values().forEach(v -> {
                    String s = String.valueOf(v);
                    boolean neg = s.startsWith("!");
                    String val = neg ? s.substring(1) : s;
                    (neg ? excludes : includes).add(val);
                });

                String facetPath = queryPath(f.facetName());

                if (!includes.isEmpty() && !streamSelectorFacet(facetPath)) {
                    String clause = "(" +
                                    String.join(" or ",
                                                includes.stream().map(v -> includeClause(facetPath, v)).toList()) + ")";
                    filters.add(scopeTopicClause(clause, topicScope));
                }
                if (!excludes.isEmpty())
                    excludes.forEach(v -> filters.add(scopeTopicClause(excludeClause(facetPath, v), topicScope)));
            });
        }

        /**
         * No types, or only CUSTOM and METRICS, give GLOBAL. A mix of those with any other type
         * gives CUSTOM_ONLY. Only other types give IGNORE, so the topic facet is dropped.
         */
        private static TopicFacetScope topicFacetScope(List<MessageType> messageTypes) {
            if (messageTypes == null || messageTypes.isEmpty()) {
                return TopicFacetScope.GLOBAL;
            }
            boolean hasCustomType = messageTypes.stream().anyMatch(VictoriaQuery::isCustomTopicType);
            boolean hasOtherType = messageTypes.stream().anyMatch(type -> !isCustomTopicType(type));
            if (!hasOtherType) {
                return TopicFacetScope.GLOBAL;
            }
            return hasCustomType ? TopicFacetScope.CUSTOM_ONLY : TopicFacetScope.IGNORE;
        }

        private static boolean isCustomTopicType(MessageType type) {
            return type == MessageType.CUSTOM || type == MessageType.METRICS;
        }

        /**
         * In CUSTOM_ONLY scope, rows of other types pass through untouched, and the topic clause
         * restricts only CUSTOM and METRICS rows.
         */
        private static String scopeTopicClause(String clause, TopicFacetScope scope) {
            if (scope != TopicFacetScope.CUSTOM_ONLY) {
                return clause;
            }
            return "((messageType:!=\"CUSTOM\" and messageType:!=\"METRICS\") or %s)".formatted(clause);
        }

        /**
         * Uses the single messageType for both the selector and the topic scope. Each bucket is
         * counted over one validated interval, such as "| stats by (_time:1m) count()".
         */
        static String histogram(SearchLogHistogram query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();

            String stream = streamSelector(null, query.messageType(), query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);

            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(),
                               query.messageType() == null ? List.of() : List.of(query.messageType()));
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());

            filters.add("| stats by (_time:%s) count()".formatted(bucketInterval(query.interval())));

            return String.join(" ", filters);
        }

        /**
         * Counts every row matching the same filters as the data query, without its cursor, sort
         * or limit, under the name total.
         */
        static String stats(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();

            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) {
                filters.add(stream);
            }
            if (query.term() != null && !query.term().isBlank()) {
                filters.add(termClause(query.term(), query.facetFilters()));
            }

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());

            filters.add("| stats count(*) as total");
            return String.join(" ", filters);
        }

        /**
         * Newest rows come first. A cursor keeps only rows whose messageIndex is below the given
         * value, compared against the quoted string. The limit defaults to 200 when there is no
         * pagination.
         */
        static String data(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();

            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);

            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());
            if (query.cursorMessageIndex() != null) {
                filters.add("messageIndex:<\"%s\"".formatted(escapeForVLogString(String.valueOf(query.cursorMessageIndex()))));
            }

            filters.add("| sort by (_time) desc");

            filters.add("| limit %d".formatted(Optional.ofNullable(query.pagination())
                                                    .map(Pagination::count).orElse(200)));

            return String.join(" ", filters);
        }

        /**
         * Groups by the quoted group-by path, sorts by count descending and keeps size groups, 10
         * by default. The handler runs this only when the field-values endpoint returns nothing.
         */
        static String terms(SearchLogTerms query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();

            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());

            String groupByPath = expressionPath(query.groupBy());
            int size = Optional.ofNullable(query.size()).orElse(10);
            filters.add("| stats by (%s) count() as total".formatted(groupByPath));
            filters.add("| sort by (total) desc");
            filters.add("| limit %d".formatted(size));
            return String.join(" ", filters);
        }

        /**
         * Filters on the trace id as a metadata.$traceId facet with no sortable filters. A numeric
         * trace id therefore sets the start of the time window, and any other non-blank id leaves
         * it unbounded. Per branch, business_count leaves out METRICS rows, and the branches whose
         * earliest time is latest come first.
         */
        static String branches(SearchTraceBranches query) {
            var facetFilters = List.of(new FacetFilter("metadata.$traceId", List.of(query.traceId())));
            var filters = new ArrayList<String>();

            String stream = streamSelector(List.of(), null, facetFilters, isApplicationLogsScoped(facetFilters));
            if (stream != null) {
                filters.add(stream);
            }
            appendFacetFilters(filters, facetFilters);
            appendSortableFiltersWithTimeRange(filters, List.of(), facetFilters);
            filters.add("| stats by (metadata.$trace.$branchId) count() as total, count() if (NOT messageType:=\"METRICS\") as business_count, min(_time) as earliest, max(_time) as latest");
            filters.add("| sort by (earliest) desc");
            return String.join(" ", filters);
        }

        /**
         * The same filters as the terms query but with no pipe stages. It is sent as the query
         * parameter to the field-values endpoint.
         */
        static String termsMetadataFilter(SearchLogTerms query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();

            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());

            return String.join(" ", filters);
        }

        /**
         * Sorts ascending by time and keeps one row, which is the oldest matching message.
         */
        static String earliest(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();
            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());

            filters.add("| sort by (_time) asc");
            filters.add("| limit 1");
            return String.join(" ", filters);
        }

        /**
         * Pagination from 0 with count 1, or no pagination at all, qualifies. Count 20, any offset
         * above 0, a term or a sortable filter disqualifies the query.
         */
        private static boolean isTotalOverviewQuery(SearchLog query) {
            boolean noTerm = query.term() == null || query.term().isBlank();
            boolean noSortable = query.sortableFilters() == null || query.sortableFilters().isEmpty();
            Pagination pagination = query.pagination();
            boolean firstRowOnly = pagination == null
                                   || ((pagination.from() == 0) && (pagination.count() <= 1));
            return noTerm && noSortable && firstRowOnly;
        }

        /**
         * This query gets no time clause, so its totals and bounds cover all stored time. Category
         * facets are added as include and exclude clauses here. The remaining facets go through
         * appendFacetFilters. A lone "*" is used when no filter exists, so the query has a filter
         * in front of its first pipe.
         */
        static String categoryOverview(SearchLog query) {
            if (!isTotalOverviewQuery(query)) {
                return null;
            }
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();
            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            Optional.ofNullable(query.facetFilters()).orElse(List.of()).forEach(f -> {
                if (!"fzc.logCategory".equalsIgnoreCase(f.facetName())) {
                    return;
                }
                var includes = new ArrayList<String>();
                var excludes = new ArrayList<String>();
                f.values().forEach(v -> {
                    String s = String.valueOf(v);
                    boolean neg = s.startsWith("!");
                    String val = neg ? s.substring(1) : s;
                    (neg ? excludes : includes).add(val);
                });
                if (!includes.isEmpty()) {
                    String facetPath = queryPath(f.facetName());
                    filters.add("(" + String.join(" or ", includes.stream()
                            .map(v -> includeClause(facetPath, v)).toList()) + ")");
                }
                if (!excludes.isEmpty()) {
                    String facetPath = queryPath(f.facetName());
                    excludes.forEach(v -> filters.add(excludeClause(facetPath, v)));
                }
            });
            appendFacetFilters(filters,
                    Optional.ofNullable(query.facetFilters()).orElse(List.of()).stream()
                            .filter(facet -> !"fzc.logCategory".equalsIgnoreCase(facet.facetName()))
                            .toList(), query.messageTypes());

            if (filters.isEmpty()) {
                filters.add("*");
            }
            filters.add("| stats by (fzc.logCategory) count() as total, min(_time) as earliest, max(_time) as latest");
            filters.add("| sort by (total) desc");
            filters.add("| limit 100");
            return String.join(" ", filters);
        }

        /**
         * At most 50 category and type pairs, largest first.
         */
        static String messageTypeCategoryCounts(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();
            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());

            filters.add("| stats by (fzc.logCategory,messageType) count() as total");
            filters.add("| sort by (total) desc");
            filters.add("| limit 50");
            return String.join(" ", filters);
        }

        /**
         * One row with the minimum and maximum _time of all matching rows.
         */
        static String overallTimeBounds(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();
            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));
            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());
            filters.add("| stats min(_time) as earliest, max(_time) as latest");
            filters.add("| limit 1");
            return String.join(" ", filters);
        }

        /**
         * At most 20 categories, ordered by name, each with its oldest time.
         */
        static String categoryEarliest(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();
            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));
            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());
            filters.add("| stats by (fzc.logCategory) min(_time) as earliest");
            filters.add("| sort by (fzc.logCategory) asc");
            filters.add("| limit 20");
            return String.join(" ", filters);
        }

        /**
         * At most 50 message types, ordered by name, each with its oldest and newest time.
         */
        static String messageTypeTimeBounds(SearchLog query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();
            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));
            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());
            filters.add("| stats by (messageType) min(_time) as earliest, max(_time) as latest");
            filters.add("| sort by (messageType) asc");
            filters.add("| limit 50");
            return String.join(" ", filters);
        }

        /**
         * Maps the aggregation to an expression; unknown names fall back to count(). A percentile
         * is divided by 100, so 99 gives quantile(0.99, path) and a missing percentile gives 0.95.
         * date_histogram groups by a time bucket, and terms groups by the group-by path. Split-by
         * fields are added unless already present, and any other mode throws.
         */
        static String statsAgg(SearchLogStats query) {
            validateApplicationLogsFilters(query.facetFilters(), query.sortableFilters());
            var filters = new ArrayList<String>();

            String stream = streamSelector(query.messageTypes(), null, query.facetFilters(),
                                           isApplicationLogsScoped(query.facetFilters()));
            if (stream != null) filters.add(stream);
            if (query.term() != null && !query.term().isBlank()) filters.add(termClause(query.term(), query.facetFilters()));

            appendFacetFilters(filters, query.facetFilters(), query.messageTypes());
            appendSortableFiltersWithTimeRange(filters, query.sortableFilters(), query.facetFilters());
            String groupByPath = expressionPath(query.groupBy());
            String aggregation = Optional.ofNullable(query.aggregation()).orElse("count").toLowerCase();
            String valuePath = expressionPath(query.valuePath());
            String aggExpression = switch (aggregation) {
                case "count" -> "count()";
                case "sum" -> "sum(%s)".formatted(valuePath);
                case "avg" -> "avg(%s)".formatted(valuePath);
                case "min" -> "min(%s)".formatted(valuePath);
                case "max" -> "max(%s)".formatted(valuePath);
                case "unique_count" -> "count_uniq(%s)".formatted(valuePath);
                case "median" -> "quantile(0.5, %s)".formatted(valuePath);
                case "p90" -> "quantile(0.9, %s)".formatted(valuePath);
                case "p95" -> "quantile(0.95, %s)".formatted(valuePath);
                case "percentile" -> "quantile(%s, %s)".formatted(
                        Optional.ofNullable(query.percentile()).orElse(95.0) / 100.0, valuePath);
                default -> "count()";
            };

            List<String> dimensions = new ArrayList<>();
            String mode = Optional.ofNullable(query.bucketMode()).orElse("terms").toLowerCase();
            if ("date_histogram".equals(mode)) {
                dimensions.add("_time:%s".formatted(bucketInterval(query.interval())));
            } else if ("terms".equals(mode)) {
                dimensions.add(groupByPath);
            } else {
                throw invalidQuery("Unsupported native bucketMode: " + query.bucketMode());
            }

            Optional.ofNullable(query.splitByFields()).orElse(List.of()).stream()
                    .filter(s -> s != null && !s.isBlank())
                    .map(VictoriaQuery::expressionPath)
                    .filter(s -> s != null && !s.isBlank())
                    .filter(s -> !dimensions.contains(s))
                    .forEach(dimensions::add);

            // For example, group-by level, split-by node and avg over durationMs give "| stats by
            // (level,node) avg(durationMs) as value".
            filters.add("| stats by (%s) %s as value".formatted(String.join(",", dimensions), aggExpression));
            // Terms results are the top values, 25 by default. Histogram results are instead
            // ordered by their time bucket, using the same interval as the grouping.
            if ("terms".equals(mode)) {
                filters.add("| sort by (value) desc");
                filters.add("| limit %d".formatted(Optional.ofNullable(query.size()).orElse(25)));
            } else {
                filters.add("| sort by (_time:%s) asc".formatted(bucketInterval(query.interval())));
            }
            return String.join(" ", filters);
        }

        /**
         * Only application-log queries are checked. Every facet and sortable field, after mapping,
         * must be in the allowed set. A "topic" facet maps to metadata.$topic and is therefore
         * rejected.
         */
        private static void validateApplicationLogsFilters(List<FacetFilter> facetFilters, List<SortableFilter<?>> sortableFilters) {
            if (!isApplicationLogsScoped(facetFilters)) {
                return;
            }

            for (FacetFilter facet : Optional.ofNullable(facetFilters).orElse(List.of())) {
                String field = queryPath(facet.facetName());
                if (field != null && !APPLICATION_LOGS_ALLOWED_FIELDS.contains(field)) {
                    throw invalidQuery("Field '%s' is not allowed for %s".formatted(facet.facetName(), APPLICATION_LOGS_CATEGORY));
                }
            }

            for (SortableFilter<?> sortable : Optional.ofNullable(sortableFilters).orElse(List.of())) {
                String field = queryPath(sortable.getPath());
                if (field != null && !APPLICATION_LOGS_ALLOWED_FIELDS.contains(field)) {
                    throw invalidQuery("Sortable field '%s' is not allowed for %s".formatted(sortable.getPath(), APPLICATION_LOGS_CATEGORY));
                }
            }
        }

        /**
         * The message also serves as the single violation in the set, so callers see the same text
         * in both places.
         */
        private static ValidationException invalidQuery(String message) {
            return new ValidationException(message, Set.of(message));
        }

        /**
         * A fzc.logCategory value of application_logs turns on this scope, in any case and even
         * when negated, because the leading "!" is stripped first.
         */
        private static boolean isApplicationLogsScoped(List<FacetFilter> facetFilters) {
            return Optional.ofNullable(facetFilters).orElse(List.of()).stream()
                    .filter(f -> "fzc.logCategory".equals(queryPath(f.facetName())))
                    .flatMap(f -> Optional.ofNullable(f.values()).orElse(List.of()).stream())
                    .map(String::valueOf)
                    .map(v -> v.startsWith("!") ? v.substring(1) : v)
                    .anyMatch(APPLICATION_LOGS_CATEGORY::equalsIgnoreCase);
        }
    }
}
