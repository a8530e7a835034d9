/*
 * Checks that handlers compare the sender's roles with the role they require. A viewer can read a
 * tracking configuration, and a sender with no roles is refused with a message naming viewer. A
 * viewer who sends a configuration command is refused with a message naming admin.
 */
package io.norveto.auditlog.authentication;

import io.norveto.auditlog.ServiceTest;
import io.norveto.auditlog.publishers.configuration.ConfigureMessageTracker;
import io.norveto.auditlog.publishers.configuration.GetTrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfigurationId;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AuthorizationTest extends ServiceTest {
    /**
     * The error tracker that startup creates, so the query finds an existing configuration.
     */
    private static final TrackingConfigurationId ERRORS = new TrackingConfigurationId("tracker:public:error:default:live");

    @Test
    void checksTheSendersRolesAgainstTheRequiredOnes() {
        Metadata viewer = asUser(Set.of(Role.viewer));
        // The user travels in the metadata passed next to the request.
        TrackingConfiguration errors = Norveto.<TrackingConfiguration>query(new GetTrackingConfiguration(ERRORS), viewer).join();
        assertThat(errors.id()).isEqualTo(ERRORS);

        // An empty role set fails the viewer check, and the error surfaces through join.
        assertThatThrownBy(() -> Norveto.query(new GetTrackingConfiguration(ERRORS), asUser(Set.of())).join())
                .hasMessageContaining("viewer");
        // The command is built from the configuration just read, so it can fail only on the role
        // check.
        assertThatThrownBy(() -> Norveto.sendCommand(ConfigureMessageTracker.from(errors), viewer).join())
                .hasMessageContaining("admin");
    }

    /**
     * Attaches a Sender with the given roles to an empty Message and returns only its metadata,
     * which is what query and sendCommand accept.
     */
    private static Metadata asUser(Set<Role> roles) {
        return new Message(null).addUser(Sender.builder().userId(new UserId("someone")).roles(roles).build())
                .getMetadata();
    }
}
