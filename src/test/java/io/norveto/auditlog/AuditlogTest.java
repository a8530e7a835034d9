/*
 * Tests how Auditlog.resolveTransitionTime chooses and parses the transition time. A
 * --transitionTime option wins over the TRANSITION_TIME system property, a blank option falls back
 * to the property, and an unparsable value throws.
 */
package io.norveto.auditlog;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.DefaultApplicationArguments;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AuditlogTest {

    @AfterEach
    void clearProperty() {
        // System properties are JVM-wide, so the value is removed to keep it out of other tests.
        System.clearProperty("TRANSITION_TIME");
    }

    @Test
    void resolvesTheTransitionTimeFromTheOptionBeforeTheProperty() {
        // With neither an option nor the property set, the result is null.
        assertThat(Auditlog.resolveTransitionTime(new DefaultApplicationArguments())).isNull();
        System.setProperty("TRANSITION_TIME", " 2026-12-02T00:00:00Z ");
        // The blank option falls back to the property, whose surrounding spaces are stripped
        // before parsing.
        assertThat(Auditlog.resolveTransitionTime(new DefaultApplicationArguments("--transitionTime= ")))
                .isEqualTo(Instant.parse("2026-12-02T00:00:00Z"));
        assertThat(Auditlog.resolveTransitionTime(new DefaultApplicationArguments("--transitionTime=2026-12-01T00:00:00Z")))
                .isEqualTo(Instant.parse("2026-12-01T00:00:00Z"));
        // A value that is not an ISO instant throws rather than yielding null.
        assertThatThrownBy(() -> Auditlog.resolveTransitionTime(new DefaultApplicationArguments("--transitionTime=yesterday")))
                .isInstanceOf(DateTimeParseException.class);
    }
}
