/*
 * Posts GetResourceMetrics ranges to /logs/resources on the running test service and checks the
 * status code and fields of the JSON answer. The range length is validated: a reversed range or
 * one over 366 days gives 400.
 */
package io.norveto.auditlog.resources;

import io.norveto.auditlog.ServiceTest;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ResourcesTest extends ServiceTest {

    @Test
    void answersWithTheFiguresMeasuredOnThisMachine() {
        Instant now = Instant.now();
        // The range runs from ten minutes back to one second ahead, so figures measured just
        // before the call fall inside it.
        HttpResponse<String> response = post("/logs/resources", range(now.minus(Duration.ofMinutes(10)), now.plusSeconds(1)));
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"applicationId\":\"auditlog-test\"", "\"kind\":\"RELEASE\"",
                "\"limit\":[{\"timestamp\"", "\"capacityGibibytes\":[{");
    }

    @Test
    void refusesARangeLongerThan366DaysOrEndingBeforeItStarts() {
        Instant now = Instant.now();
        // 400 days is refused.
        assertThat(post("/logs/resources", range(now.minus(Duration.ofDays(400)), now)).statusCode()).isEqualTo(400);
        // An end one minute before the start is refused.
        assertThat(post("/logs/resources", range(now, now.minusSeconds(60))).statusCode()).isEqualTo(400);
        // Exactly 366 days is accepted, so the limit is inclusive.
        assertThat(post("/logs/resources", range(now.minus(Duration.ofDays(366)), now)).statusCode()).isEqualTo(200);
    }

    private static String range(Instant start, Instant end) {
        // Instant.toString writes ISO-8601 in UTC, the format the request expects.
        return "{\"@class\":\"GetResourceMetrics\",\"start\":\"%s\",\"end\":\"%s\"}".formatted(start, end);
    }
}
