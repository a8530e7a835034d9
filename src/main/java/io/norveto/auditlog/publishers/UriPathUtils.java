/*
 * Builds request URIs from a base URI and relative paths, handling the slashes between them.
 * normalizeBaseUri gives the base a trailing slash, so resolve adds paths under it instead of
 * replacing its last segment.
 */
package io.norveto.auditlog.publishers;

import java.net.URI;

import lombok.SneakyThrows;

public final class UriPathUtils {
    private UriPathUtils() {
    }

    public static URI normalizeBaseUri(String baseUri) {
        URI uri = URI.create(baseUri);
        String path = uri.getPath();
        if (path == null || path.isBlank()) {
            path = "/";
        } else if (!path.endsWith("/")) {
            path = path + "/";
        }
        return withPath(uri, path);
    }

    public static URI resolve(URI normalizedBaseUri, String path) {
        return normalizedBaseUri.resolve(stripLeadingSlashes(path));
    }

    /**
     * Example: "a//" and "/b" give "a/b", and a null base gives "/b".
     */
    public static String appendPath(String basePath, String leaf) {
        var normalizedBase = stripTrailingSlashes(basePath);
        var normalizedLeaf = stripLeadingSlashes(leaf);
        return normalizedBase + "/" + normalizedLeaf;
    }

    private static String stripLeadingSlashes(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    private static String stripTrailingSlashes(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    @SneakyThrows
    private static URI withPath(URI uri, String path) {
        return new URI(
                uri.getScheme(),
                uri.getUserInfo(),
                uri.getHost(),
                uri.getPort(),
                path,
                uri.getQuery(),
                uri.getFragment());
    }
}
