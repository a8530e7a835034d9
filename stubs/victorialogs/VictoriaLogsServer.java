// Stand-in replacement for a VictoriaLogs server, for this project's VictoriaLogsClient.
// Implements only the calls VictoriaLogsClient makes, keeps ingested rows in memory (per tenant)
// and evaluates the LogsQL it sends against them:
//   POST /insert/jsonline              (gzip or plain NDJSON; VL-Msg-Field, VL-Time-Field, VL-Stream-Fields,
//                                       VL-Preserve-JSON-Keys, VL-Debug headers or the matching query args)
//   GET|POST /internal/force_flush     (rows are visible at once; always 200)
//   POST /select/logsql/query          (JSON lines)
//   POST /select/logsql/stats_query    (Prometheus-style vector)
//   POST /select/logsql/field_values   ({"values":[{"value":..,"hits":..}]})
// Tenant = (AccountID header or 0, ProjectID header or 0). Unsupported LogsQL answers 400 with a plain-text reason.
// Port: system property or env VL_PORT (default 9428).
package victorialogs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import victorialogs.LogsQL.QueryException;
import victorialogs.LogsQL.Row;

public final class VictoriaLogsServer {
    static final String DEFAULT_MSG = "missing _msg field; see https://docs.victoriametrics.com/victorialogs/keyconcepts/#message-field";
    private static final JsonFactory JSON = new JsonFactory();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, List<Row>> store = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("VL_PORT", "9428"));
        new VictoriaLogsServer().start(port);
    }

    static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null || v.isBlank()) v = System.getenv(name);
        return v == null || v.isBlank() ? def : v.trim();
    }

    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::handle);
        server.start();
        log("stand-in VictoriaLogs server listening on port " + server.getAddress().getPort());
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            try {
                String tenant = tenant(ex);
                switch (path) {
                    case "/insert/jsonline" -> ingest(ex, tenant);
                    case "/internal/force_flush" -> send(ex, 200, "text/plain", new byte[0]);
                    case "/select/logsql/query" -> query(ex, tenant);
                    case "/select/logsql/stats_query" -> statsQuery(ex, tenant);
                    case "/select/logsql/field_values" -> fieldValues(ex, tenant);
                    default -> sendText(ex, 404, "unsupported path requested: " + path);
                }
            } catch (QueryException e) {
                log("400 " + path + ": " + e.getMessage());
                sendText(ex, 400, e.getMessage());
            } catch (Exception e) {
                log("500 " + path + ": " + e);
                sendText(ex, 500, "internal error: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- ingest

    private void ingest(HttpExchange ex, String tenant) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) throw new QueryException("ingestion requires POST");
        Map<String, String> args = queryArgs(ex.getRequestURI().getRawQuery());
        List<String> msgFields = csv(arg(ex, args, "_msg_field", "VL-Msg-Field"));
        List<String> timeFields = csv(arg(ex, args, "_time_field", "VL-Time-Field"));
        List<String> streamFields = csv(arg(ex, args, "_stream_fields", "VL-Stream-Fields"));
        Set<String> preserve = Set.copyOf(csv(arg(ex, args, "preserve_json_keys", "VL-Preserve-JSON-Keys")));
        String debugArg = arg(ex, args, "debug", "VL-Debug");
        boolean debug = debugArg != null && (debugArg.equals("1") || debugArg.equalsIgnoreCase("true"));
        if (timeFields.isEmpty()) timeFields = List.of("_time");

        byte[] body = readBody(ex);
        String lines = new String(body, StandardCharsets.UTF_8);
        List<Row> rows = new ArrayList<>();
        long now = System.currentTimeMillis() * 1_000_000L;
        int lineNo = 0;
        for (String line : lines.split("\n")) {
            lineNo++;
            if (line.isBlank()) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            try (JsonParser p = JSON.createParser(line)) {
                if (p.nextToken() != JsonToken.START_OBJECT) throw new IOException("not a JSON object");
                flatten(p, "", fields, preserve);
                if (p.nextToken() != null) throw new IOException("unexpected data after the JSON object");
            } catch (IOException e) {
                log("ingest: skipping line " + lineNo + " (invalid JSON: " + e.getMessage().lines().findFirst().orElse("") + ")");
                continue;
            }
            Row row = toRow(fields, msgFields, timeFields, streamFields, tenant, now);
            if (row == null) {
                log("ingest: skipping line " + lineNo + " (cannot parse the time field " + timeFields + ")");
                continue;
            }
            rows.add(row);
        }
        if (debug) {
            rows.forEach(r -> log("ingest debug (not stored): " + r.fields));
        } else {
            // Rows stay in memory for the life of the process with no retention limit, unlike
            // VictoriaLogs, which drops logs older than its retention period.
            List<Row> target = store.computeIfAbsent(tenant, t -> new ArrayList<>());
            synchronized (target) {
                target.addAll(rows);
            }
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    /** Flattens nested objects with '.', keeps numbers/booleans as text, arrays (and preserved keys) as compact JSON. */
    private static void flatten(JsonParser p, String prefix, Map<String, String> out, Set<String> preserve) throws IOException {
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String key = prefix + p.currentName();
            JsonToken t = p.nextToken();
            switch (t) {
                case START_OBJECT -> {
                    if (preserve.contains(key)) putValue(out, key, MAPPER.readTree(p).toString());
                    else flatten(p, key + ".", out, preserve);
                }
                case START_ARRAY -> putValue(out, key, MAPPER.readTree(p).toString());
                case VALUE_NULL -> out.remove(key);
                default -> putValue(out, key, p.getText());
            }
        }
    }

    private static void putValue(Map<String, String> out, String key, String value) {
        if (value == null || value.isEmpty()) out.remove(key);
        else out.put(key, value);
    }

    private static Row toRow(Map<String, String> fields, List<String> msgFields, List<String> timeFields,
                             List<String> streamFields, String tenant, long now) {
        String msg = null;
        for (String f : msgFields) {
            String v = fields.get(f);
            if (v != null && !v.isEmpty()) {
                msg = v;
                fields.remove(f);
                break;
            }
        }
        if (msg == null) msg = fields.get("_msg");
        if (msg == null || msg.isEmpty()) msg = DEFAULT_MSG;

        long time = now;
        for (String f : timeFields) {
            String v = fields.get(f);
            if (v == null || v.isEmpty()) continue;
            fields.remove(f);
            if (v.equals("0") || v.equals("-")) break;
            if (v.matches("[-+]?\\d+\\.\\d+")) {
                log("ingest: WARNING fractional numeric timestamp " + f + "=" + v
                    + " (documented forms are RFC3339 or integer s/ms/us/ns)");
            }
            Long t = LogsQL.parseTimeOrNull(v, false);
            if (t == null) return null;
            time = t;
            break;
        }

        TreeMap<String, String> labels = new TreeMap<>();
        for (String f : streamFields) {
            String v = fields.get(f);
            if (v != null && !v.isEmpty()) labels.put(f, v);
        }
        String stream = labels.entrySet().stream()
                .map(e -> e.getKey() + "=\"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "{", "}"));

        TreeMap<String, String> row = new TreeMap<>(fields);
        row.put("_msg", msg);
        row.put("_time", LogsQL.formatTime(time));
        row.put("_stream", stream);
        row.put("_stream_id", streamId(tenant, stream));
        return new Row(row, labels, time);
    }

    private static String streamId(String tenant, String stream) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((tenant + stream).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(Arrays.copyOf(h, 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- select

    private void query(HttpExchange ex, String tenant) throws IOException {
        Map<String, String> form = form(ex);
        // Only the query and limit args are read here. The start and end args that VictoriaLogs
        // accepts to bound the time range are ignored, so every row of the tenant is searched.
        List<Row> rows = LogsQL.parse(required(form, "query")).run(snapshot(tenant));
        int limit = intParam(form, "limit");
        if (limit > 0 && rows.size() > limit) rows = rows.subList(0, limit);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Row r : rows) {
            try (JsonGenerator g = JSON.createGenerator(out)) {
                g.writeStartObject();
                for (var e : r.fields.entrySet()) g.writeStringField(e.getKey(), e.getValue());
                g.writeEndObject();
            }
            out.write('\n');
        }
        send(ex, 200, "application/stream+json", out.toByteArray());
    }

    private void statsQuery(HttpExchange ex, String tenant) throws IOException {
        Map<String, String> form = form(ex);
        LogsQL.Query q = LogsQL.parse(required(form, "query"));
        LogsQL.StatsPipe stats = q.finalStats();
        List<Row> rows = q.run(snapshot(tenant));
        // The sample timestamp here is always the current second. VictoriaLogs instead takes it
        // from the time arg of stats_query when one is given, and that arg is not read here.
        long now = System.currentTimeMillis() / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            g.writeStartObject();
            g.writeStringField("status", "success");
            g.writeObjectFieldStart("data");
            g.writeStringField("resultType", "vector");
            g.writeArrayFieldStart("result");
            for (Row r : rows) {
                for (String name : stats.resultNames()) {
                    g.writeStartObject();
                    g.writeObjectFieldStart("metric");
                    g.writeStringField("__name__", name);
                    for (String label : stats.by()) g.writeStringField(label, r.get(label));
                    g.writeEndObject();
                    g.writeArrayFieldStart("value");
                    g.writeNumber(now);
                    g.writeString(r.get(name));
                    g.writeEndArray();
                    g.writeEndObject();
                }
            }
            g.writeEndArray();
            g.writeEndObject();
            g.writeEndObject();
        }
        send(ex, 200, "application/json", out.toByteArray());
    }

    private void fieldValues(HttpExchange ex, String tenant) throws IOException {
        Map<String, String> form = form(ex);
        String field = required(form, "field");
        // As with the query endpoint, any start and end args are not read here, so the values are
        // counted over every stored row of the tenant rather than over a time range.
        List<Row> rows = LogsQL.parse(required(form, "query")).run(snapshot(tenant));
        int limit = intParam(form, "limit");
        Map<String, Long> hits = new HashMap<>();
        for (Row r : rows) hits.merge(r.get(field), 1L, Long::sum);
        List<Map.Entry<String, Long>> values = new ArrayList<>(hits.entrySet());
        if (limit > 0 && values.size() > limit) {
            // More distinct values than the limit: an arbitrary subset, with hits zeroed.
            values.sort(Map.Entry.comparingByKey());
            values = values.subList(0, limit).stream().map(e -> Map.entry(e.getKey(), 0L)).toList();
        } else {
            values.sort(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        }
        StringBuilder b = new StringBuilder("{\"values\":[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) b.append(',');
            b.append("{\"value\":").append(MAPPER.writeValueAsString(values.get(i).getKey()))
                    .append(",\"hits\":").append(values.get(i).getValue()).append('}');
        }
        b.append("]}");
        send(ex, 200, "application/json", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private List<Row> snapshot(String tenant) {
        List<Row> rows = store.get(tenant);
        if (rows == null) return List.of();
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String tenant(HttpExchange ex) {
        return tenantPart(ex, "AccountID") + ":" + tenantPart(ex, "ProjectID");
    }

    private static long tenantPart(HttpExchange ex, String header) {
        String v = ex.getRequestHeaders().getFirst(header);
        if (v == null || v.isBlank()) return 0;
        try {
            long n = Long.parseLong(v.trim());
            if (n < 0 || n > 0xFFFFFFFFL) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new QueryException("cannot parse " + header + " header '" + v + "' as uint32");
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = ex.getRequestBody();
        if (enc != null && !enc.isBlank() && !enc.equalsIgnoreCase("identity")) {
            if (!enc.equalsIgnoreCase("gzip")) throw new QueryException("unsupported Content-Encoding: " + enc);
            try {
                return new GZIPInputStream(in).readAllBytes();
            } catch (IOException e) {
                throw new QueryException("cannot decompress gzip request body: " + e.getMessage());
            }
        }
        return in.readAllBytes();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = queryArgs(ex.getRequestURI().getRawQuery());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(ex);
        if (body.length > 0 && (ct == null || ct.startsWith("application/x-www-form-urlencoded"))) {
            params.putAll(queryArgs(new String(body, StandardCharsets.UTF_8)));
        }
        return params;
    }

    private static Map<String, String> queryArgs(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String arg(HttpExchange ex, Map<String, String> args, String argName, String header) {
        String v = args.get(argName);
        return v != null ? v : ex.getRequestHeaders().getFirst(header);
    }

    private static List<String> csv(String v) {
        if (v == null) return List.of();
        return Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static String required(Map<String, String> form, String name) {
        String v = form.get(name);
        if (v == null || v.isBlank()) throw new QueryException("missing '" + name + "' query arg");
        return v;
    }

    private static int intParam(Map<String, String> form, String name) {
        String v = form.get(name);
        if (v == null || v.isBlank()) return 0;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new QueryException("cannot parse '" + name + "' arg: " + v);
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(z)) {
                gz.write(body);
            }
            body = z.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void log(String msg) {
        System.err.println("[vl-stub] " + msg);
    }
}
