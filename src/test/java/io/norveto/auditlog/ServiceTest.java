package io.norveto.auditlog;

import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Starts the service once, as the start script does, on the testserver backend, with its web port
 * chosen freely. Each test class gets its own service, stopped after the class, so that test
 * classes with other properties can start theirs.
 */
@DirtiesContext
@SpringBootTest(classes = Auditlog.class, properties = {
        "AUDITLOG_PUBLISHER=testserver", "NORVETO_APPLICATION_NAME=auditlog-test", "NORVETO_WEB_PORT=0",
        "AUDITLOG_CUSTOM_TOPICS=orders,audit"})
public abstract class ServiceTest {
    private static final HttpClient http = HttpClient.newHttpClient();

    protected static HttpResponse<String> send(String method, String path, String body) {
        try {
            return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + Norveto.get().getWebPort() + path))
                                     .header("Content-Type", "application/json")
                                     .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                             : HttpRequest.BodyPublishers.ofString(body))
                                     .build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static HttpResponse<String> post(String path, String body) {
        return send("POST", path, body);
    }

    /**
     * Appends a message to a namespace's log as another application would publish it.
     */
    protected static HttpResponse<String> append(Map<String, Object> message) {
        return post("/_platform/append", JsonUtils.asJson(message));
    }

    /**
     * Polls until the trackers have caught up and the value passes, for at most ten seconds.
     */
    protected static <T> T await(Supplier<T> supplier, Predicate<T> until) {
        long deadline = System.currentTimeMillis() + Duration.ofSeconds(10).toMillis();
        T value = supplier.get();
        while (!until.test(value) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            value = supplier.get();
        }
        return value;
    }
}
