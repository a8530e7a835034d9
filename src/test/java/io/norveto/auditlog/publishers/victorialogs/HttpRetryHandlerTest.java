/*
 * Runs the retry helper against a local HTTP server that replies with a queued sequence of
 * statuses and counts every request. call() resets the queue and the counter before each request,
 * so attempts tells how many tries one retry() made. Once the queue is empty the server answers
 * 200, which would hide extra retries without that count.
 */
package io.norveto.auditlog.publishers.victorialogs;

import com.sun.net.httpserver.HttpServer;

import io.norveto.auditlog.publishers.HttpRetryHandler;
import io.norveto.auditlog.publishers.HttpRetryHandler.RetryPurpose;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Against a server answering a given sequence of statuses; a 503 says the query ran out of time. */
class HttpRetryHandlerTest {
    private static final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger attempts = new AtomicInteger();
    private static final HttpClient http = HttpClient.newHttpClient();
    private static HttpServer server;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which call() reads back.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            attempts.incrementAndGet();
            int status = statuses.isEmpty() ? 200 : statuses.poll();
            // Only a 503 carries the timeout text that marks a query as out of time.
            byte[] body = ("status " + status + (status == 503 ? ": couldn't be executed in 1s" : ""))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String call(RetryPurpose purpose, Integer... sequence) {
        statuses.clear();
        statuses.addAll(List.of(sequence));
        attempts.set(0);
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort())).build();
        return HttpRetryHandler.retry(() -> http.sendAsync(request, HttpResponse.BodyHandlers.ofString()), purpose);
    }

    @Test
    void queriesRetryOnceAndHandBackRejectedOrTimedOutRequests() {
        // A query retries once: 500 then 200 returns the second body after two tries.
        assertThat(call(RetryPurpose.QUERY, 500, 200)).isEqualTo("status 200");
        assertThat(attempts).hasValue(2);
        // 502 then 500 fails after the single retry, and the queued 200 is never requested.
        assertThatThrownBy(() -> call(RetryPurpose.QUERY, 502, 500, 200)).isInstanceOf(RuntimeException.class);
        assertThat(attempts).hasValue(2);
        // A 400 comes back as the body instead of being thrown.
        assertThat(call(RetryPurpose.QUERY, 400)).isEqualTo("status 400");
        assertThat(call(RetryPurpose.QUERY, 503)).startsWith("status 503");
        assertThat(attempts).hasValue(1);
    }

    @Test
    void ingestRetriesUntilSuccessExceptForRejectedRequests() {
        // Ingest keeps retrying through 500 and 503 and succeeds on the third try.
        assertThat(call(RetryPurpose.INGEST, 500, 503, 200)).isEqualTo("status 200");
        assertThat(attempts).hasValue(3);
        // These statuses are returned after one try rather than retried.
        for (int status : List.of(409, 413, 422)) {
            assertThat(call(RetryPurpose.INGEST, status)).isEqualTo("status " + status);
            assertThat(attempts).hasValue(1);
        }
    }
}
