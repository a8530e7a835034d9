/*
 * Runs an HTTP request supplier until it gets a usable response, using one of two policies chosen
 * by purpose. Ingest requests go through a shared retry utility that keeps retrying while
 * handleResult throws RetryException, and that exception's delay sets the pause. Query requests
 * get at most two attempts in a local loop. Both paths first buffer an InputStream body so it can
 * be read for logging and still be returned to the caller. Any 2xx status counts as success, and a
 * few client-error codes end the request by returning the failed response's body instead of
 * retrying.
 */
package io.norveto.auditlog.publishers;

import io.norveto.common.RetryConfiguration;
import io.norveto.common.TimingUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.net.ssl.SSLSession;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Shared retry policy for HTTP requests.
 */
@Slf4j
public class HttpRetryHandler {

    /**
     * Selects the policy in retry: QUERY uses the bounded local loop, any other value uses the
     * retrying utility.
     */
    public enum RetryPurpose {
        INGEST,
        QUERY
    }

    /**
     * Both policies return responses with these statuses to the caller as they are and never retry
     * them.
     */
    private static final Set<Integer> NON_RETRY_STATUS_CODES = Set.of(400, 409, 413, 422);
    /**
     * Statuses in this set wait SLOW_RETRY_DELAY before the next attempt instead of
     * FAST_RETRY_DELAY.
     */
    private static final Set<Integer> RETRY_SLOWLY = Set.of(524, 429);
    private static final Duration SLOW_RETRY_DELAY = Duration.ofSeconds(5);
    private static final Duration FAST_RETRY_DELAY = Duration.ofMillis(100);
    /**
     * Counts retries after the first attempt, so a query is sent at most twice.
     */
    private static final int QUERY_MAX_RETRIES = 1;

    private HttpRetryHandler() {
    }

    /**
     * Blocks on each future with join, so the caller's thread waits through every attempt and
     * pause; the result is the body of a 2xx or non-retry response.
     */
    public static <T> T retry(Supplier<CompletableFuture<HttpResponse<T>>> request, RetryPurpose purpose) {
        if (purpose == RetryPurpose.QUERY) {
            return retryQuery(request);
        }
        return TimingUtils.retryOnFailure(
                () -> handleResult(request.get().join()),
                RetryConfiguration.builder()
                        .delay(FAST_RETRY_DELAY)
                        .delayFunction(s -> {
                            // Takes the pause from the RetryException thrown by handleResult; any
                            // other failure gives null here.
                            Throwable exception = s.getException();
                            return exception instanceof RetryException r ? r.getDelay() : null;
                        })
                        .exceptionLogger(status -> {
                            // Logs the first failure with its resolved delay, then only every
                            // hundredth retry, so a long outage does not flood the log.
                            if (status.getNumberOfTimesRetried() == 0) {
                                log.warn("Request failed. Reason: {}. Retrying every {} ms...",
                                         status.getException().getMessage(),
                                         status.getRetryConfiguration().resolveDelay(status).toMillis());
                            } else if ((status.getNumberOfTimesRetried() % 100) == 0) {
                                log.warn("Still retrying request. Last error: {}.",
                                         status.getException().getMessage());
                            }
                        })
                        .build());
    }

    /**
     * Trace with a 500 each time: the first failure finds retries at 0, so it sleeps 100 ms and
     * sets retries to 1. The second failure hits the limit and throws RetryException with zero
     * delay, which the catch below rethrows because retries is already 1.
     */
    private static <T> T retryQuery(Supplier<CompletableFuture<HttpResponse<T>>> request) {
        int retries = 0;
        while (true) {
            try {
                HttpResponse<T> response = normalizeResponseBody(request.get().join());
                if (isSuccessful(response)) {
                    return response.body();
                }

                String responseBody = readResponseBody(response);
                int statusCode = response.statusCode();
                log.info("Request failed with status code '{}' response: '{}'", statusCode, responseBody);
                if (NON_RETRY_STATUS_CODES.contains(statusCode)) {
                    log.info("Not retrying invalid request");
                    return response.body();
                }
                // A 503 whose body names a query time limit is returned at once instead of
                // spending the single retry.
                if (isQueryTimeoutResponse(statusCode, responseBody)) {
                    log.warn("Not retrying timed out query request (status {}): {}", statusCode, responseBody);
                    return response.body();
                }
                if (retries >= QUERY_MAX_RETRIES) {
                    throw new RetryException(Duration.ZERO);
                }
                // For example, a 429 waits 5 s while a 500 waits 100 ms.
                Duration delay = RETRY_SLOWLY.contains(statusCode) ? SLOW_RETRY_DELAY : FAST_RETRY_DELAY;
                retries++;
                // With one retry allowed, the count in this message is always 1.
                log.warn("Query request failed. Retrying {} more time after {} ms...",
                         QUERY_MAX_RETRIES - retries + 1,
                         delay.toMillis());
                // An interrupted sleep throws a RuntimeException, and the catch below rethrows it
                // because retries has already reached the limit.
                sleep(delay);
            } catch (RuntimeException e) {
                if (retries >= QUERY_MAX_RETRIES) {
                    throw e;
                }
                retries++;
                log.warn("Query request failed. Reason: {}. Retrying {} more time after {} ms...",
                         e.getMessage(),
                         QUERY_MAX_RETRIES - retries + 1,
                         FAST_RETRY_DELAY.toMillis());
                sleep(FAST_RETRY_DELAY);
            }
        }
    }

    /**
     * Turns a response into a result or into a RetryException for retryOnFailure; the exception's
     * delay sets the next pause through the delay function in retry.
     */
    private static <T> T handleResult(HttpResponse<T> response) {
        response = normalizeResponseBody(response);
        if (isSuccessful(response)) {
            return response.body();
        }

        String responseBody = readResponseBody(response);
        log.info("Request failed with status code '{}' response: '{}'", response.statusCode(), responseBody);
        if (NON_RETRY_STATUS_CODES.contains(response.statusCode())) {
            log.info("Not retrying invalid request");
            return response.body();
        }
        if (RETRY_SLOWLY.contains(response.statusCode())) {
            log.info("Waiting {} to retry slowly", SLOW_RETRY_DELAY);
            throw new RetryException(SLOW_RETRY_DELAY);
        }
        // Every other non-2xx status, whether 5xx or an unlisted 4xx, is retried after 100 ms.
        throw new RetryException(FAST_RETRY_DELAY);
    }

    @Value
    private static class RetryException extends RuntimeException {
        Duration delay;
    }

    public static boolean isSuccessful(HttpResponse<?> response) {
        // Integer division keeps the hundreds digit: 204 / 100 is 2 and 301 / 100 is 3.
        return response.statusCode() / 100 == 2;
    }

    /**
     * Returns null for a null body, the text of a String or InputStream body, and "<unreadable>"
     * for any other body type or when reading fails.
     */
    private static String readResponseBody(HttpResponse<?> response) {
        return switch (response.body()) {
            case null -> null;
            case InputStream in -> {
                try {
                    if (in.markSupported()) {
                        // Marking before the read lets reset rewind to the start, so the body
                        // handed back to the caller is still whole; the ByteArrayInputStream made
                        // by normalizeResponseBody supports this.
                        in.mark(Integer.MAX_VALUE);
                    }
                    yield new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.info("Unable to read response body of failed request", e);
                    yield "<unreadable>";
                } finally {
                    try {
                        if (in.markSupported()) {
                            in.reset();
                        }
                    } catch (IOException e) {
                        log.debug("Unable to reset response body after failed request logging", e);
                    }
                }
            }
            case String s -> s;
            default -> {
                log.info("Unexpected to read response body of failed request");
                yield "<unreadable>";
            }
        };
    }

    /**
     * Reads the whole stream into memory, closes it, and replaces the body with a
     * ByteArrayInputStream that can be marked and reset. Bodies that are not streams pass through
     * unchanged, and if reading fails the original response is returned.
     */
    private static <T> HttpResponse<T> normalizeResponseBody(HttpResponse<T> response) {
        if (!(response.body() instanceof InputStream in)) {
            return response;
        }
        try {
            byte[] bytes = in.readAllBytes();
            // The wrapper keeps the status, headers and request of the original response and swaps
            // only the body.
            return new HttpResponseWithBody<>(response, (T) new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            log.info("Unable to buffer response body for retry handling", e);
            return response;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                log.debug("Unable to close buffered response input stream", e);
            }
        }
    }

    /**
     * Acts as a response that answers every call from the delegate except body.
     */
    private record HttpResponseWithBody<T>(HttpResponse<?> delegate, T body) implements HttpResponse<T> {
        @Override
        public int statusCode() {
            return delegate.statusCode();
        }

        @Override
        public HttpRequest request() {
            return delegate.request();
        }

        @Override
        public Optional<HttpResponse<T>> previousResponse() {
            // The double cast through Optional<?> retypes the delegate's wildcard previous
            // response to this record's type parameter.
            return (Optional<HttpResponse<T>>) (Optional<?>) delegate.previousResponse();
        }

        @Override
        public HttpHeaders headers() {
            return delegate.headers();
        }

        @Override
        public URI uri() {
            return delegate.uri();
        }

        @Override
        public HttpClient.Version version() {
            return delegate.version();
        }

        @Override
        public Optional<SSLSession> sslSession() {
            return delegate.sslSession();
        }
    }

    /**
     * Matches only 503 responses. Lowercasing the body makes the phrase checks ignore case, so
     * "Search.MaxQueryDuration exceeded" matches.
     */
    private static boolean isQueryTimeoutResponse(int statusCode, String responseBody) {
        if (statusCode != 503 || responseBody == null) {
            return false;
        }
        String body = responseBody.toLowerCase();
        return body.contains("search.maxqueryduration")
               || body.contains("couldn't be executed in")
               || body.contains("could not be executed in");
    }

    private static void sleep(Duration duration) {
        try {
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException cleared, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Retry sleep interrupted", e);
        }
    }
}
