// Stand-in for the platform SDK: an HTTP response returned by a handler: status, headers and a lazily opened body.
package io.norveto.sdk.web;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

@Getter
public class WebResponse {
    private final int status;
    private final Map<String, List<String>> headers;
    /** Opened only when the response is written. */
    @JsonIgnore
    private final Callable<InputStream> body;

    private WebResponse(int status, Map<String, List<String>> headers, Callable<InputStream> body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A 200 response whose body stream is created only when it is read. */
    public static WebResponse ok(Callable<InputStream> body, Map<String, String> headers) {
        Builder builder = builder().body(body);
        headers.forEach(builder::header);
        return builder.build();
    }

    public static class Builder {
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private Callable<InputStream> body;

        /** Adds a value; repeating a name adds another value. */
        public Builder header(String name, String value) {
            headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder body(Callable<InputStream> body) {
            this.body = body;
            return this;
        }

        public WebResponse build() {
            return new WebResponse(200, headers, body);
        }
    }
}
