// Stand-in for the platform SDK: reads values at nested paths of a JSON document and compares them by type.
package io.norveto.common.api.search;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.modeling.Id;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Paths: "/" and an unescaped "." split levels, and "\." is a dot inside a key. A path that reaches an array
 * yields every element. Values compare as numbers when both parse as numbers, as instants when both parse as
 * ISO instants, else as strings.
 */
public final class DocumentPaths {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    public static final Comparator<String> VALUE_ORDER = DocumentPaths::compare;

    private DocumentPaths() {
    }

    public static List<String> split(String path) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length() && path.charAt(i + 1) == '.') {
                current.append('.');
                i++;
            } else if (c == '.' || c == '/') {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        result.add(current.toString());
        return result;
    }

    /** The non-null values at the path; arrays along the way and at the end are flattened. */
    public static List<JsonNode> values(JsonNode document, String path) {
        List<JsonNode> result = new ArrayList<>();
        collect(document, split(path), 0, result);
        return result;
    }

    private static void collect(JsonNode node, List<String> keys, int index, List<JsonNode> result) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(element -> collect(element, keys, index, result));
            return;
        }
        if (index == keys.size()) {
            result.add(node);
            return;
        }
        if (node.isObject()) {
            collect(node.get(keys.get(index)), keys, index + 1, result);
        }
    }

    private static void addLeaves(JsonNode node, List<JsonNode> result) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isContainerNode()) {
            node.forEach(child -> addLeaves(child, result));
        } else {
            result.add(node);
        }
    }

    /** Scalar values at the given paths, or every scalar value in the document when no path is given. */
    public static List<String> texts(JsonNode document, String... paths) {
        List<JsonNode> nodes = new ArrayList<>();
        if (paths == null || paths.length == 0) {
            addLeaves(document, nodes);
        } else {
            for (String path : paths) {
                for (JsonNode node : values(document, path)) {
                    addLeaves(node, nodes);
                }
            }
        }
        return nodes.stream().map(JsonNode::asText).toList();
    }

    /** The scalar form of a value given to a constraint: enum name, Id functional id, ISO instant, number or text. */
    public static String scalar(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            return s;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Id<?> id) {
            return id.getFunctionalId();
        }
        if (value instanceof BigDecimal b) {
            return b.toPlainString();
        }
        if (value instanceof Number || value instanceof Instant || value instanceof Boolean) {
            return value.toString();
        }
        JsonNode node = JsonUtils.reader.valueToTree(value);
        return node.isValueNode() ? node.asText() : node.toString();
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = na == null ? null : number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        Instant ia = instant(a);
        Instant ib = ia == null ? null : instant(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        return a.compareTo(b);
    }

    private static BigDecimal number(String value) {
        return NUMBER.matcher(value).matches() ? new BigDecimal(value) : null;
    }

    private static Instant instant(String value) {
        if (value.length() < 11 || !Character.isDigit(value.charAt(0)) || value.indexOf('T') < 0) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
