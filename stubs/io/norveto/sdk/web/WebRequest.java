// Stand-in for the platform SDK: reads the HTTP request details that a WEBREQUEST message carries in its metadata.
package io.norveto.sdk.web;

import com.fasterxml.jackson.core.type.TypeReference;

import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class WebRequest {
    public static final String METHOD_KEY = "method";
    public static final String URL_KEY = "url";
    public static final String HEADERS_KEY = "headers";

    private WebRequest() {
    }

    /** The headers, with names looked up case-insensitively; empty when the metadata has none. */
    public static Map<String, List<String>> getHeaders(Metadata metadata) {
        Map<String, List<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        metadata.getOptionally(HEADERS_KEY).ifPresent(json -> {
            Map<String, List<String>> headers = JsonUtils.convertValue(json, new TypeReference<Map<String, List<String>>>() {
            }.getType());
            if (headers != null) {
                result.putAll(headers);
            }
        });
        return result;
    }

    /** The first value of the header. */
    public static Optional<String> getHeader(Metadata metadata, String name) {
        return getHeaders(metadata).getOrDefault(name, List.of()).stream().findFirst();
    }

    public static String getMethod(Metadata metadata) {
        return metadata.get(METHOD_KEY);
    }

    public static String getUrl(Metadata metadata) {
        return metadata.get(URL_KEY);
    }
}
