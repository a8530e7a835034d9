/*
 * Checks how the tracking builder expands source namespaces in local mode. It is driven entirely
 * by JVM system properties, which the builder reads when a build is called. Each test starts with
 * an application name and AUDITLOG_LOCAL set, then adds its own properties. The cleanup removes
 * every name in the shared list, so nothing leaks into later classes.
 */
package io.norveto.auditlog.publishers.configuration;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static io.norveto.common.MessageType.COMMAND;
import static io.norveto.common.MessageType.EVENT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TrackingConfigurationBuilderLocalTest {
    /**
     * Every property either test may set must be listed here, since System properties outlive the
     * test and the cleanup clears only these names.
     */
    private static final List<String> PROPERTIES = List.of("NORVETO_APPLICATION_NAME", "AUDITLOG_LOCAL",
            "AUDITLOG_SOURCE_NAMESPACES", "NORVETO_NAMESPACE", "TARGET_NAMESPACE", "AUDITLOG_FETCH_SIZE_EVENT");

    /**
     * The builder is created before the properties are set, so these expectations hold only
     * because the properties are read at build time.
     */
    private final TrackingConfigurationBuilder builder = new TrackingConfigurationBuilder(new IndexRangeCalculator());

    @BeforeEach
    void localMode() {
        System.setProperty("NORVETO_APPLICATION_NAME", "app");
        System.setProperty("AUDITLOG_LOCAL", "true");
    }

    @AfterEach
    void clearProperties() {
        PROPERTIES.forEach(System::clearProperty);
    }

    @Test
    void copiesEveryTrackerForEachSourceNamespaceWithTheFetchSizeCapped() {
        // The leading space, the empty entry and the repeated a are dropped, leaving the two
        // namespaces a then b.
        System.setProperty("AUDITLOG_SOURCE_NAMESPACES", " a, b,,a");
        System.setProperty("AUDITLOG_FETCH_SIZE_EVENT", "50");

        List<TrackingConfiguration> configurations = builder.buildAllConfigurations(false, null);

        // 18 is nine trackers for each of the two namespaces; no custom topics are configured.
        assertThat(configurations).hasSize(18);
        assertThat(configurations).filteredOn(c -> c.targetNamespace().equals("b")).hasSize(9)
                .allSatisfy(c -> assertThat(c.id().getFunctionalId()).startsWith("tracker:b:"));
        // Results keep namespace order. In local mode the command fetch size is 200, where the
        // non-local test expects 8192, while events keep the configured 50.
        assertThat(configurations).filteredOn(c -> c.messageType() == COMMAND)
                .extracting(c -> c.id().getFunctionalId() + " " + c.fetchSize() + " " + c.consumerName())
                .containsExactly("tracker:a:command:default:live 200 app$live",
                                 "tracker:b:command:default:live 200 app$live");
        assertThat(configurations).filteredOn(c -> c.messageType() == EVENT)
                .extracting(TrackingConfiguration::fetchSize).containsExactly(50, 50);
    }

    @Test
    void fallsBackToTheTargetNamespaceAndRefusesItsOwn() {
        // With no source list, the target namespace becomes the only source, giving nine trackers
        // for it.
        System.setProperty("TARGET_NAMESPACE", "tenant");
        assertThat(builder.buildAllConfigurations(false, null))
                .hasSize(9).allSatisfy(c -> assertThat(c.targetNamespace()).isEqualTo("tenant"));

        System.setProperty("AUDITLOG_SOURCE_NAMESPACES", "tenant,_norveto_monitoring");
        assertThatThrownBy(() -> builder.buildAllConfigurations(false, null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("own namespace");

        System.setProperty("NORVETO_NAMESPACE", "tenant");
        System.setProperty("AUDITLOG_SOURCE_NAMESPACES", "other, tenant");
        assertThatThrownBy(() -> builder.buildAllConfigurations(false, null))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
