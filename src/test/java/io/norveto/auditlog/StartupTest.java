/*
 * Boots the service through ServiceTest, with the testserver backend, application name
 * auditlog-test and custom topics orders and audit. It checks which trackers startup creates and
 * how the HTTP routes answer valid, preflight and invalid requests.
 */
package io.norveto.auditlog;

import io.norveto.auditlog.publishers.configuration.GetTrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfigurationId;
import io.norveto.sdk.Norveto;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class StartupTest extends ServiceTest {

    @Test
    void bootstrapsOneTrackerPerMessageTypeAndTopic() {
        // The error tracker's consumer name is the configured application name with "$live"
        // appended.
        TrackingConfiguration errors = Norveto.queryAndWait(
                new GetTrackingConfiguration(new TrackingConfigurationId("tracker:public:error:default:live")));
        assertThat(errors.consumerName()).isEqualTo("auditlog-test$live");
        // This tracker exists only because AUDITLOG_CUSTOM_TOPICS lists orders.
        TrackingConfiguration orders = Norveto.queryAndWait(
                new GetTrackingConfiguration(new TrackingConfigurationId("tracker:public:custom:orders:live")));
        assertThat(orders.topic()).isEqualTo("orders");
    }

    @Test
    void answersTheIssueListAndCorsPreflight() {
        // A valid GetIssues request answers 200 with a JSON array.
        HttpResponse<String> issues = post("/logs/issues/list", "{\"@class\":\"GetIssues\",\"size\":10}");
        assertThat(issues.statusCode()).isEqualTo(200);
        assertThat(issues.body()).startsWith("[");
        // An OPTIONS request to a log route answers with a CORS max age of 86400 seconds, one day.
        HttpResponse<String> preflight = send("OPTIONS", "/logs/search", null);
        assertThat(preflight.headers().firstValue("Access-Control-Max-Age")).hasValue("86400");
    }

    @Test
    void refusesAnInvalidRequestWithItsMessage() {
        // Size 0 is refused with status 400, and the body names the offending field.
        HttpResponse<String> response = post("/logs/issues/list", "{\"@class\":\"GetIssues\",\"size\":0}");
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains("size");
    }
}
