// Stand-in replacement for a VictoriaLogs server, for this project's VictoriaLogsClient.
// LogsQL subset: parses exactly the filter and pipe forms VictoriaLogsClient generates and
// evaluates them over in-memory rows. Anything else is rejected with QueryException (HTTP 400).
package victorialogs;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class LogsQL {
    static final long NO_TIME = Long.MIN_VALUE;

    static final class QueryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        QueryException(String message) {
            super(message);
        }
    }

    /** A log row (stored, or produced by a pipe). Stored rows keep their fields sorted by name. */
    static final class Row {
        final Map<String, String> fields;
        final Map<String, String> stream;
        final long time;

        Row(Map<String, String> fields, Map<String, String> stream, long time) {
            this.fields = fields;
            this.stream = stream;
            this.time = time;
        }

        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        long time() {
            if (time != NO_TIME) return time;
            String v = fields.get("_time");
            return v == null || v.isEmpty() ? NO_TIME : parseTimeOrNoTime(v);
        }
    }

    interface Pipe {
        List<Row> apply(List<Row> rows);
    }

    record Query(Predicate<Row> filter, List<Pipe> pipes) {
        List<Row> run(List<Row> data) {
            List<Row> rows = new ArrayList<>();
            for (Row r : data) if (filter.test(r)) rows.add(r);
            for (Pipe p : pipes) rows = p.apply(rows);
            return rows;
        }

        /** The last stats pipe, provided only sort/limit/offset follow it (what stats_query accepts). */
        StatsPipe finalStats() {
            StatsPipe found = null;
            for (Pipe p : pipes) {
                if (p instanceof StatsPipe s) found = s;
                else if (found != null && !(p instanceof SortPipe || p instanceof LimitPipe || p instanceof OffsetPipe)) {
                    throw new QueryException("only sort, limit and offset pipes may follow the last stats pipe");
                }
            }
            if (found == null) throw new QueryException("the query must contain a stats pipe");
            return found;
        }
    }

    static Query parse(String text) {
        return new Parser(text).query();
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        Query query() {
            skipWs();
            if (atEnd() || peek() == '|') throw error("missing filter before pipes; use * to match all logs");
            Predicate<Row> filter = orExpr();
            skipWs();
            List<Pipe> pipes = new ArrayList<>();
            while (!atEnd()) {
                expect('|');
                pipes.add(pipe());
                skipWs();
            }
            return new Query(filter, pipes);
        }

        // ----- filters

        Predicate<Row> orExpr() {
            List<Predicate<Row>> parts = new ArrayList<>();
            parts.add(andExpr());
            while (true) {
                skipWs();
                if (!keywordAhead("or")) break;
                pos += 2;
                parts.add(andExpr());
            }
            return parts.size() == 1 ? parts.get(0) : r -> parts.stream().anyMatch(p -> p.test(r));
        }

        Predicate<Row> andExpr() {
            List<Predicate<Row>> parts = new ArrayList<>();
            parts.add(unary());
            while (true) {
                skipWs();
                if (atEnd() || peek() == ')' || peek() == '|' || keywordAhead("or")) break;
                if (keywordAhead("and")) pos += 3;
                parts.add(unary());
            }
            return parts.size() == 1 ? parts.get(0) : r -> parts.stream().allMatch(p -> p.test(r));
        }

        Predicate<Row> unary() {
            skipWs();
            if (atEnd()) throw error("unexpected end of query; a filter is expected");
            char c = peek();
            if (c == '!' || c == '-') {
                pos++;
                Predicate<Row> inner = unary();
                return inner.negate();
            }
            if (keywordAhead("not")) {
                pos += 3;
                Predicate<Row> inner = unary();
                return inner.negate();
            }
            return primary();
        }

        Predicate<Row> primary() {
            char c = peek();
            if (c == '(') {
                pos++;
                Predicate<Row> inner = orExpr();
                skipWs();
                expect(')');
                return inner;
            }
            if (c == '{') return streamFilter();
            if (c == '*' && (pos + 1 >= s.length() || isDelimiter(s.charAt(pos + 1)))) {
                pos++;
                return r -> true;
            }
            int start = pos;
            String field = fieldName();
            // A bare word, phrase or prefix with no colon after it ends up at this error in this
            // stub, while VictoriaLogs accepts such a token as a word, phrase or prefix filter on
            // the _msg field. A query built from these forms therefore fails here with a
            // QueryException even though VictoriaLogs would run it.
            if (atEnd() || peek() != ':') {
                pos = start;
                throw error("unsupported filter '" + preview() + "': only field filters of the form field:<op>... are supported"
                        + " (word, phrase and prefix filters are not)");
            }
            pos++;
            return fieldFilter(field);
        }

        Predicate<Row> fieldFilter(String field) {
            boolean isTime = field.equals("_time");
            if (startsWith("!=")) {
                pos += 2;
                return exact(field, isTime).negate();
            }
            if (startsWith("=")) {
                pos += 1;
                return exact(field, isTime);
            }
            if (startsWith(">=") || startsWith("<=") || startsWith(">") || startsWith("<")) {
                String op = startsWith(">=") || startsWith("<=") ? s.substring(pos, pos + 2) : s.substring(pos, pos + 1);
                pos += op.length();
                Value v = value();
                return isTime ? timeCompare(op, v) : rangeCompare(field, op, v);
            }
            if (startsWith("~")) {
                pos++;
                Value v = value();
                Pattern p;
                try {
                    // The pattern is compiled with java.util.regex, whereas VictoriaLogs evaluates
                    // regexp filters with Go's RE2 syntax. Java-only constructs such as lookahead
                    // or backreferences compile and match in this stub but are rejected by
                    // VictoriaLogs, so passing here does not prove a regexp is valid there.
                    p = Pattern.compile(v.text, Pattern.UNICODE_CASE);
                } catch (PatternSyntaxException e) {
                    throw error("invalid regexp " + v.text + ": " + e.getDescription());
                }
                return r -> p.matcher(r.get(field)).find();
            }
            if (startsWith("*") && (pos + 1 >= s.length() || isDelimiter(s.charAt(pos + 1)))) {
                pos++;
                return r -> !r.get(field).isEmpty();
            }
            // In this stub a _time filter written as a bare duration, such as _time:5m, matches
            // none of the branches and reaches the error below. VictoriaLogs accepts that form and
            // reads it as the span of that length ending at the current time. Here only comparison
            // operators, exact values and bracketed ranges work on _time.
            if (isTime && (startsWith("[") || startsWith("("))) return timeRange();
            if (startsWith("contains_common_case(")) {
                pos += "contains_common_case(".length();
                skipWs();
                String phrase = quoted();
                skipWs();
                expect(')');
                return r -> containsCommonCase(r.get(field), phrase);
            }
            throw error("unsupported filter for field '" + field + "' at '" + preview() + "'");
        }

        Predicate<Row> exact(String field, boolean isTime) {
            Value v = value();
            if (isTime) {
                Long t = v.text.isEmpty() ? null : parseTimeOrNull(v.text, true);
                if (t != null) return r -> r.time() == t;
            }
            String expected = v.text;
            return r -> r.get(field).equals(expected);
        }

        Predicate<Row> timeCompare(String op, Value v) {
            long t = filterTime(v.text);
            return switch (op) {
                case ">" -> r -> r.time() != NO_TIME && r.time() > t;
                case ">=" -> r -> r.time() != NO_TIME && r.time() >= t;
                case "<" -> r -> r.time() != NO_TIME && r.time() < t;
                default -> r -> r.time() != NO_TIME && r.time() <= t;
            };
        }

        Predicate<Row> timeRange() {
            boolean loIncl = next() == '[';
            skipWs();
            long lo = filterTime(bareUntil(",").trim());
            expect(',');
            skipWs();
            long hi = filterTime(bareUntil(")]").trim());
            if (atEnd()) throw error("unterminated time range");
            boolean hiIncl = next() == ']';
            return r -> {
                long t = r.time();
                return t != NO_TIME && (loIncl ? t >= lo : t > lo) && (hiIncl ? t <= hi : t < hi);
            };
        }

        long filterTime(String text) {
            Long t = parseTimeOrNull(text, true);
            if (t == null) throw error("cannot parse timestamp '" + text + "'; expected RFC3339 or unix seconds");
            return t;
        }

        Predicate<Row> rangeCompare(String field, String op, Value v) {
            BigDecimal operandNum = parseNumber(v.text);
            if (!v.quoted && operandNum == null) throw error("cannot parse number '" + v.text + "' in range filter on " + field);
            String operand = v.text;
            return r -> {
                String value = r.get(field);
                if (value.isEmpty()) return false;
                BigDecimal num = operandNum == null ? null : parseNumber(value);
                int cmp;
                if (num != null) cmp = num.compareTo(operandNum);
                else if (!v.quoted) return false;
                else cmp = value.compareTo(operand);
                return switch (op) {
                    case ">" -> cmp > 0;
                    case ">=" -> cmp >= 0;
                    case "<" -> cmp < 0;
                    default -> cmp <= 0;
                };
            };
        }

        Predicate<Row> streamFilter() {
            expect('{');
            Map<String, Set<String>> wanted = new LinkedHashMap<>();
            skipWs();
            while (peekOrZero() != '}') {
                skipWs();
                String label = fieldName();
                skipWs();
                Set<String> values = new HashSet<>();
                if (startsWith("=")) {
                    pos++;
                    skipWs();
                    values.add(quoted());
                } else if (keywordAhead("in")) {
                    pos += 2;
                    skipWs();
                    expect('(');
                    skipWs();
                    while (peekOrZero() != ')') {
                        values.add(quoted());
                        skipWs();
                        if (peekOrZero() == ',') {
                            pos++;
                            skipWs();
                        }
                    }
                    expect(')');
                } else {
                    // VictoriaLogs stream filters also accept the Prometheus-style matchers !=, =~
                    // and !~, while this stub parses only = and in(...) and throws on anything
                    // else. A stream selector that uses a negative or regexp matcher works against
                    // VictoriaLogs but fails here with a QueryException.
                    throw error("unsupported stream filter operator at '" + preview() + "'; only = and in(...) are supported");
                }
                if (wanted.containsKey(label)) wanted.get(label).retainAll(values);
                else wanted.put(label, values);
                skipWs();
                if (peekOrZero() == ',') pos++;
                else if (keywordAhead("and")) pos += 3;
                else if (peekOrZero() != '}') throw error("unexpected '" + preview() + "' in stream filter");
                skipWs();
            }
            expect('}');
            return r -> {
                for (var e : wanted.entrySet()) {
                    String v = r.stream.get(e.getKey());
                    if (!e.getValue().contains(v == null ? "" : v)) return false;
                }
                return true;
            };
        }

        // ----- pipes

        Pipe pipe() {
            skipWs();
            String name = word().toLowerCase(Locale.ROOT);
            skipWs();
            switch (name) {
                case "sort": return sortPipe();
                case "limit": case "head": return new LimitPipe(intArg(name));
                case "offset": case "skip": return new OffsetPipe(intArg(name));
                case "stats": return statsPipe();
                case "": throw error("missing pipe name after '|'");
                // VictoriaLogs provides many more pipes, such as fields, filter and uniq, and this
                // stub rejects every pipe outside its four names and their aliases. A query that
                // depends on any other pipe therefore throws here rather than running.
                default: throw error("unsupported pipe '" + name + "'; supported: sort, limit, offset, stats");
            }
        }

        int intArg(String pipe) {
            String w = word();
            try {
                int n = Integer.parseInt(w);
                if (n < 0) throw new NumberFormatException();
                return n;
            } catch (NumberFormatException e) {
                throw error("cannot parse the number of rows '" + w + "' for '" + pipe + "' pipe");
            }
        }

        Pipe sortPipe() {
            if (!keywordAhead("by")) throw error("expected 'by' after 'sort'");
            pos += 2;
            skipWs();
            expect('(');
            List<String> fields = new ArrayList<>();
            List<Boolean> desc = new ArrayList<>();
            skipWs();
            while (peekOrZero() != ')') {
                String f = fieldName();
                if (peekOrZero() == ':') {
                    pos++;
                    word(); // `_time:1h` sorts as plain _time
                }
                skipWs();
                boolean d = false;
                if (keywordAhead("desc")) {
                    pos += 4;
                    d = true;
                } else if (keywordAhead("asc")) pos += 3;
                fields.add(f);
                desc.add(d);
                skipWs();
                if (peekOrZero() == ',') pos++;
                skipWs();
            }
            expect(')');
            if (fields.isEmpty()) throw error("sort by () needs at least one field");
            skipWs();
            boolean allDesc = false;
            if (keywordAhead("desc")) {
                pos += 4;
                allDesc = true;
            } else if (keywordAhead("asc")) pos += 3;
            return new SortPipe(fields, desc, allDesc);
        }

        Pipe statsPipe() {
            List<String> by = new ArrayList<>();
            List<Long> steps = new ArrayList<>();
            List<String> stepNames = new ArrayList<>();
            if (keywordAhead("by")) {
                pos += 2;
                skipWs();
                expect('(');
                skipWs();
                while (peekOrZero() != ')') {
                    String f = fieldName();
                    Long step = null;
                    String stepName = null;
                    if (peekOrZero() == ':') {
                        pos++;
                        stepName = word();
                        if (!f.equals("_time")) throw error("bucketing by '" + f + ":" + stepName + "' is not supported; only _time:STEP");
                        step = parseStep(stepName);
                    }
                    by.add(f);
                    steps.add(step);
                    stepNames.add(stepName);
                    skipWs();
                    if (peekOrZero() == ',') pos++;
                    skipWs();
                }
                expect(')');
            }
            List<StatsFunc> funcs = new ArrayList<>();
            do {
                skipWs();
                funcs.add(statsFunc());
                skipWs();
            } while (!atEnd() && peek() == ',' && ++pos > 0);
            return new StatsPipe(by, steps, stepNames, funcs);
        }

        StatsFunc statsFunc() {
            String fn = word().toLowerCase(Locale.ROOT);
            if (fn.isEmpty()) throw error("expected a stats function at '" + preview() + "'");
            skipWs();
            expect('(');
            List<String> args = new ArrayList<>();
            skipWs();
            while (peekOrZero() != ')') {
                if (peekOrZero() == '*') {
                    pos++;
                    args.add("*");
                } else args.add(fieldName());
                skipWs();
                if (peekOrZero() == ',') pos++;
                skipWs();
            }
            expect(')');
            String canonical = fn + "(" + String.join(", ", args) + ")";
            Double phi = null;
            switch (fn) {
                case "count" -> {
                    // VictoriaLogs also accepts count(field, ...), which counts only the logs
                    // where at least one of the named fields is non-empty. This stub rejects any
                    // argument list other than none or *.
                    if (!(args.isEmpty() || args.equals(List.of("*"))))
                        throw error("only count() and count(*) are supported, not " + canonical);
                }
                case "sum", "avg", "min", "max", "count_uniq" -> {
                    if (args.size() != 1 || args.get(0).equals("*")) throw error(canonical + " needs exactly one field");
                }
                case "quantile" -> {
                    if (args.size() != 2) throw error("quantile needs (phi, field)");
                    BigDecimal p = parseNumber(args.get(0));
                    if (p == null || p.doubleValue() < 0 || p.doubleValue() > 1) throw error("phi in " + canonical + " must be in [0..1]");
                    phi = p.doubleValue();
                    args = List.of(args.get(1));
                }
                // VictoriaLogs offers more stats functions than the ones accepted here, for
                // example median and values. In this stub any of those ends at this error instead
                // of producing a result column.
                default -> throw error("unsupported stats function '" + fn + "'");
            }
            skipWs();
            Predicate<Row> cond = null;
            if (keywordAhead("if")) {
                pos += 2;
                skipWs();
                expect('(');
                cond = orExpr();
                skipWs();
                expect(')');
                skipWs();
            }
            String name = canonical;
            if (keywordAhead("as")) {
                pos += 2;
                skipWs();
                name = fieldName();
            }
            return new StatsFunc(fn, args.isEmpty() ? null : args.get(0), phi, cond, name);
        }

        // ----- lexical helpers

        record Value(String text, boolean quoted) {}

        Value value() {
            skipWs();
            if (peekOrZero() == '"') return new Value(quoted(), true);
            String bare = bareUntil("");
            if (bare.isEmpty()) throw error("missing value at '" + preview() + "'");
            return new Value(bare, false);
        }

        String bareUntil(String extraStops) {
            int start = pos;
            while (!atEnd()) {
                char c = peek();
                if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '|' || c == '"' || c == '{' || c == '}'
                    || extraStops.indexOf(c) >= 0) break;
                pos++;
            }
            return s.substring(start, pos);
        }

        String quoted() {
            if (peekOrZero() != '"') throw error("expected a double-quoted string at '" + preview() + "'");
            pos++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (atEnd()) throw error("unterminated quoted string");
                char c = next();
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (atEnd()) throw error("unterminated quoted string");
                char e = next();
                switch (e) {
                    case '\\', '"', '\'', '/' -> b.append(e);
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("bad \\u escape");
                        b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> throw error("unsupported escape \\" + e + " in quoted string");
                }
            }
        }

        String fieldName() {
            skipWs();
            if (peekOrZero() == '`') {
                int end = s.indexOf('`', pos + 1);
                if (end < 0) throw error("unterminated backtick-quoted name");
                String name = s.substring(pos + 1, end);
                pos = end + 1;
                return name;
            }
            int start = pos;
            while (!atEnd() && isNameChar(peek())) pos++;
            if (start == pos) throw error("expected a field name at '" + preview() + "'");
            return s.substring(start, pos);
        }

        String word() {
            int start = pos;
            while (!atEnd() && (isNameChar(peek()) || peek() == 'µ')) pos++;
            return s.substring(start, pos);
        }

        boolean keywordAhead(String kw) {
            if (!s.regionMatches(true, pos, kw, 0, kw.length())) return false;
            int after = pos + kw.length();
            return after >= s.length() || !(isNameChar(s.charAt(after)) || s.charAt(after) == ':');
        }

        static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
        }

        static boolean isDelimiter(char c) {
            return Character.isWhitespace(c) || c == ')' || c == '|';
        }

        boolean startsWith(String t) {
            return s.startsWith(t, pos);
        }

        void skipWs() {
            while (!atEnd() && Character.isWhitespace(peek())) pos++;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        char peekOrZero() {
            if (atEnd()) throw error("unexpected end of query");
            return s.charAt(pos);
        }

        char next() {
            return s.charAt(pos++);
        }

        void expect(char c) {
            if (atEnd() || peek() != c) throw error("expected '" + c + "' at " + (atEnd() ? "end of query" : "'" + preview() + "'"));
            pos++;
        }

        String preview() {
            String rest = s.substring(Math.min(pos, s.length()));
            return rest.length() > 40 ? rest.substring(0, 40) + "..." : rest;
        }

        QueryException error(String msg) {
            return new QueryException(msg + " (position " + pos + ")");
        }
    }

    // ---------------------------------------------------------------- pipes

    record LimitPipe(int n) implements Pipe {
        public List<Row> apply(List<Row> rows) {
            return rows.size() <= n ? rows : new ArrayList<>(rows.subList(0, n));
        }
    }

    record OffsetPipe(int n) implements Pipe {
        public List<Row> apply(List<Row> rows) {
            return rows.size() <= n ? List.of() : new ArrayList<>(rows.subList(n, rows.size()));
        }
    }

    record SortPipe(List<String> fields, List<Boolean> desc, boolean allDesc) implements Pipe {
        public List<Row> apply(List<Row> rows) {
            Comparator<Row> cmp = null;
            for (int i = 0; i < fields.size(); i++) {
                String f = fields.get(i);
                Comparator<Row> c = f.equals("_time")
                        ? Comparator.comparingLong(Row::time)
                        : (a, b) -> naturalCompare(a.get(f), b.get(f));
                if (desc.get(i)) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            if (allDesc) cmp = cmp.reversed();
            List<Row> out = new ArrayList<>(rows);
            out.sort(cmp);
            return out;
        }
    }

    record StatsFunc(String fn, String field, Double phi, Predicate<Row> cond, String name) {
        String compute(List<Row> group) {
            List<Row> rows = group;
            if (cond != null) rows = group.stream().filter(cond).toList();
            if (fn.equals("count")) return Integer.toString(rows.size());
            boolean time = "_time".equals(field);
            List<String> values = new ArrayList<>();
            for (Row r : rows) {
                String v = time ? (r.time() == NO_TIME ? "" : formatTime(r.time())) : r.get(field);
                if (!v.isEmpty()) values.add(v);
            }
            switch (fn) {
                case "count_uniq":
                    return Integer.toString(new HashSet<>(values).size());
                case "min":
                case "max": {
                    if (values.isEmpty()) return "";
                    boolean max = fn.equals("max");
                    if (time) {
                        long best = 0;
                        boolean first = true;
                        for (Row r : rows) {
                            long t = r.time();
                            if (t == NO_TIME) continue;
                            if (first || (max ? t > best : t < best)) best = t;
                            first = false;
                        }
                        return formatTime(best);
                    }
                    boolean numeric = values.stream().allMatch(v -> parseNumber(v) != null);
                    Comparator<String> c = numeric ? Comparator.comparing(LogsQL::parseNumber) : Comparator.naturalOrder();
                    return max ? values.stream().max(c).get() : values.stream().min(c).get();
                }
                default: {
                    List<Double> nums = new ArrayList<>();
                    for (String v : values) {
                        BigDecimal d = parseNumber(v);
                        if (d != null) nums.add(d.doubleValue());
                    }
                    if (nums.isEmpty()) return "NaN";
                    if (fn.equals("sum") || fn.equals("avg")) {
                        double sum = 0;
                        for (double d : nums) sum += d;
                        return formatNumber(fn.equals("sum") ? sum : sum / nums.size());
                    }
                    nums.sort(null); // quantile: exact nearest-rank
                    int idx = (int) Math.ceil(phi * nums.size()) - 1;
                    return formatNumber(nums.get(Math.max(0, Math.min(nums.size() - 1, idx))));
                }
            }
        }
    }

    record StatsPipe(List<String> by, List<Long> steps, List<String> stepNames, List<StatsFunc> funcs) implements Pipe {
        List<String> resultNames() {
            return funcs.stream().map(StatsFunc::name).toList();
        }

        public List<Row> apply(List<Row> rows) {
            Map<List<String>, List<Row>> groups = new LinkedHashMap<>();
            if (by.isEmpty()) groups.put(List.of(), rows);
            for (Row r : rows) {
                if (by.isEmpty()) break;
                List<String> key = new ArrayList<>(by.size());
                for (int i = 0; i < by.size(); i++) {
                    String f = by.get(i);
                    if (f.equals("_time")) {
                        long t = r.time();
                        key.add(t == NO_TIME ? "" : formatTime(bucket(t, steps.get(i), stepNames.get(i))));
                    } else key.add(r.get(f));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            List<Row> out = new ArrayList<>();
            for (var e : groups.entrySet()) {
                Map<String, String> f = new LinkedHashMap<>();
                for (int i = 0; i < by.size(); i++) f.put(by.get(i), e.getKey().get(i));
                for (StatsFunc fn : funcs) f.put(fn.name(), fn.compute(e.getValue()));
                out.add(new Row(f, Map.of(), NO_TIME));
            }
            return out;
        }
    }

    // ---------------------------------------------------------------- matching, numbers, time

    /**
     * Phrase match at word boundaries; at each position the text must equal the phrase upper-cased,
     * or each char must equal the phrase char or (for an upper-case phrase char) its lower-case form.
     */
    static boolean containsCommonCase(String text, String phrase) {
        if (phrase.isEmpty()) return true;
        String upper = phrase.toUpperCase(Locale.ROOT);
        int n = phrase.length();
        for (int i = 0; i + n <= text.length(); i++) {
            if (isWordChar(phrase.charAt(0)) && i > 0 && isWordChar(text.charAt(i - 1))) continue;
            if (isWordChar(phrase.charAt(n - 1)) && i + n < text.length() && isWordChar(text.charAt(i + n))) continue;
            if (upper.length() == n && text.regionMatches(i, upper, 0, n)) return true;
            boolean ok = true;
            for (int k = 0; k < n && ok; k++) {
                char a = text.charAt(i + k), b = phrase.charAt(k);
                ok = a == b || (Character.isUpperCase(b) && a == Character.toLowerCase(b));
            }
            if (ok) return true;
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    static BigDecimal parseNumber(String s) {
        if (s == null || !NUMBER.matcher(s).matches()) return null;
        return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
    }

    static String formatNumber(double d) {
        if (Double.isNaN(d)) return "NaN";
        if (Double.isInfinite(d)) return d > 0 ? "+Inf" : "-Inf";
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static final Pattern RFC3339 = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})");

    static int naturalCompare(String a, String b) {
        BigDecimal x = parseNumber(a), y = parseNumber(b);
        if (x != null && y != null) return x.compareTo(y);
        if (RFC3339.matcher(a).matches() && RFC3339.matcher(b).matches()) {
            return Long.compare(parseTimeOrNoTime(a), parseTimeOrNoTime(b));
        }
        return a.compareTo(b);
    }

    /** Parses RFC3339/ISO-8601 (UTC if no offset) or a unix timestamp; returns nanoseconds, or null. */
    static Long parseTimeOrNull(String s, boolean numbersAreSeconds) {
        s = s.trim();
        BigDecimal num = parseNumber(s);
        if (num != null) {
            if (numbersAreSeconds || s.contains(".") || s.contains("e") || s.contains("E")) {
                return num.movePointRight(9).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
            }
            int digits = s.replaceFirst("^[-+]", "").length();
            long v = num.longValueExact();
            if (digits <= 10) return Math.multiplyExact(v, 1_000_000_000L);
            if (digits <= 13) return Math.multiplyExact(v, 1_000_000L);
            if (digits <= 16) return Math.multiplyExact(v, 1_000L);
            return v;
        }
        try {
            Instant i;
            try {
                i = OffsetDateTime.parse(s).toInstant();
            } catch (DateTimeParseException e) {
                i = LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
            }
            return Math.addExact(Math.multiplyExact(i.getEpochSecond(), 1_000_000_000L), i.getNano());
        } catch (DateTimeParseException | ArithmeticException e) {
            return null;
        }
    }

    static long parseTimeOrNoTime(String s) {
        Long t = parseTimeOrNull(s, true);
        return t == null ? NO_TIME : t;
    }

    /** RFC3339 in UTC with trailing fractional zeros trimmed, e.g. 2023-06-20T13:35:11.56789Z. */
    static String formatTime(long nanos) {
        Instant i = Instant.ofEpochSecond(Math.floorDiv(nanos, 1_000_000_000L), Math.floorMod(nanos, 1_000_000_000L));
        String base = LocalDateTime.ofEpochSecond(i.getEpochSecond(), 0, ZoneOffset.UTC).toString();
        if (base.length() == 16) base += ":00"; // LocalDateTime omits zero seconds
        if (i.getNano() == 0) return base + "Z";
        String frac = String.format("%09d", i.getNano()).replaceFirst("0+$", "");
        return base + "." + frac + "Z";
    }

    private static final Pattern DURATION_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)(ns|us|µs|ms|s|m|h|d|w|y)");
    private static final Map<String, Long> NAMED_STEPS = new HashMap<>(Map.of(
            "nanosecond", 1L, "microsecond", 1_000L, "millisecond", 1_000_000L, "second", 1_000_000_000L,
            "minute", 60_000_000_000L, "hour", 3_600_000_000_000L, "day", 86_400_000_000_000L,
            "week", 7 * 86_400_000_000_000L, "month", -1L, "year", -2L));

    static long parseStep(String step) {
        Long named = NAMED_STEPS.get(step);
        if (named != null) return named;
        Matcher m = DURATION_PART.matcher(step);
        int at = 0;
        double total = 0;
        while (at < step.length() && m.find(at) && m.start() == at) {
            double unit = switch (m.group(2)) {
                case "ns" -> 1;
                case "us", "µs" -> 1e3;
                case "ms" -> 1e6;
                case "s" -> 1e9;
                case "m" -> 60e9;
                case "h" -> 3600e9;
                case "d" -> 86400e9;
                case "w" -> 7 * 86400e9;
                default -> 365 * 86400e9;
            };
            total += Double.parseDouble(m.group(1)) * unit;
            at = m.end();
        }
        if (at != step.length() || step.isEmpty() || total < 1) {
            throw new QueryException("cannot parse bucket step '" + step + "'; expected a duration such as 5m, 1h, 1d, 1h30m or a name such as hour");
        }
        return (long) total;
    }

    static long bucket(long t, long step, String stepName) {
        if (step > 0) return Math.floorDiv(t, step) * step;
        LocalDateTime d = LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1_000_000_000L), 0, ZoneOffset.UTC);
        LocalDateTime start = step == -1 ? d.toLocalDate().withDayOfMonth(1).atStartOfDay()
                : d.toLocalDate().withDayOfYear(1).atStartOfDay();
        return start.toEpochSecond(ZoneOffset.UTC) * 1_000_000_000L;
    }

    private LogsQL() {
    }
}
