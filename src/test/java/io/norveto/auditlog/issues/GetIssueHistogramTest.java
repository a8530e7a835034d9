/*
 * Tests GetIssueHistogram, which counts one application's issue entries per level into equal-width
 * buckets over a range. Entries are fed with the feed helper of IssueRoutesTest and are then
 * queried both through the HTTP route and through the query directly. The second test covers
 * ranges with no entries, missing bounds, zero length and inverted bounds.
 */
package io.norveto.auditlog.issues;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.issues.api.GetIssueHistogram;
import io.norveto.auditlog.issues.api.model.IssueFilter;
import io.norveto.auditlog.issues.api.model.IssueHistogram;
import io.norveto.auditlog.issues.api.model.IssueHistogramBucket;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.Norveto;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static io.norveto.auditlog.issues.IssueRoutesTest.feed;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GetIssueHistogramTest extends ServiceTest {
    /**
     * Truncated to whole seconds so that millisecond offsets from T0 give exact bucket edges.
     */
    private static final Instant T0 = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.DAYS);

    @Test
    void countsEntriesInsideTheRangePerLevelAndBucket() {
        String app = "histogram-" + UUID.randomUUID();
        // This entry lies 10 s before the range queried below, so only 3 of the 4 entries are
        // counted there.
        feed(app, "billing", "ERROR", null, "Order 1234 could not be charged", T0.minusSeconds(10));
        feed(app, "billing", "ERROR", null, "Order 5678 could not be charged", T0);
        feed(app, "billing", "ERROR", null, "Order 9012 could not be charged", T0.plusMillis(500));
        feed(app, "billing", "WARN", null, "Slow carrier response", T0.plusMillis(999));
        // Awaits a histogram without bounds until it sees all four entries.
        await(() -> histogram(app, null, null, 10), h -> h.buckets().stream()
                .mapToLong(b -> b.errors() + b.warnings()).sum() == 4);

        // 60 buckets over 1000 ms are about 16.67 ms wide. T0 falls in bucket 0, +500 ms in bucket
        // 30 (500 / 16.67) and +999 ms in bucket 59.
        HttpResponse<String> response = post("/logs/issues/histogram", ("{\"@class\":\"GetIssueHistogram\",\"buckets\":60,"
                + "\"from\":\"%s\",\"to\":\"%s\",\"filters\":[%s]}")
                .formatted(T0, T0.plusMillis(1000), IssueRoutesTest.filter("applicationId", app, true)));
        List<IssueHistogramBucket> buckets = JsonUtils.fromJson(response.body(), IssueHistogram.class).buckets();
        assertThat(buckets).hasSize(60);
        // Bucket starts are rounded down to whole milliseconds: 16.67 becomes 16 and 33.33 becomes
        // 33.
        assertThat(buckets).extracting(IssueHistogramBucket::from).startsWith(T0, T0.plusMillis(16), T0.plusMillis(33));
        // The last bucket ends exactly at the requested end, with no rounding gap.
        assertThat(buckets.getLast().to()).isEqualTo(T0.plusMillis(1000));
        assertThat(buckets.get(0).errors()).isEqualTo(1);
        assertThat(buckets.get(30).errors()).isEqualTo(1);
        assertThat(buckets.get(59).warnings()).isEqualTo(1);
        assertThat(buckets.stream().mapToLong(b -> b.errors() + b.warnings()).sum()).isEqualTo(3);
    }

    @Test
    void answersAnEmptyRangeWithZeroBucketsOnlyWhenBothBoundsAreGiven() {
        String app = "histogram-" + UUID.randomUUID();
        // 100 s in 10 buckets gives 10 s each. All are zero because this application has no
        // entries.
        IssueHistogram bounded = histogram(app, T0, T0.plusSeconds(100), 10);
        assertThat(bounded.buckets()).hasSize(10).allMatch(b -> b.errors() == 0 && b.warnings() == 0);
        assertThat(bounded.buckets().get(1).from()).isEqualTo(T0.plusSeconds(10));

        // With no bounds given and nothing to count, the answer has null bounds and no buckets.
        assertThat(histogram(app, null, null, 10)).isEqualTo(new IssueHistogram(null, null, List.of()));
        // A zero-length range gives no buckets at all.
        assertThat(histogram(app, T0, T0, 10).buckets()).isEmpty();
        assertThatThrownBy(() -> histogram(app, T0, T0.minusSeconds(1), 10))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Issue range start must not be after its end");
    }

    private static IssueHistogram histogram(String applicationId, Instant from, Instant to, int buckets) {
        // The only filter includes this application id, and both trailing flags are false.
        return Norveto.queryAndWait(new GetIssueHistogram(null, List.of(), List.of(),
                List.of(new IssueFilter("applicationId", applicationId, true)), from, to, false, false, buckets));
    }
}
