/*
 * On startup, registers the audit log runtime handlers with Norveto, then builds the ingestion
 * tracking configurations for a transition time and applies each one through blocking commands.
 * Every configuration is first saved with ConfigureMessageTracker, and the saved result, not the
 * built one, decides whether StartTracking or StopTracking follows. For enabled trackers an
 * optional reset moves the consumer to the index range's minimum index before StartTracking is
 * sent. The transition time comes from the transitionTime option or the TRANSITION_TIME property,
 * and the reset switch comes from AUDITLOG_RESET_TO_TRANSITION_TIME.
 */
package io.norveto.auditlog;

import io.norveto.auditlog.publishers.Client;
import io.norveto.auditlog.publishers.configuration.ConfigureMessageTracker;
import io.norveto.auditlog.publishers.configuration.IndexRangeCalculator;
import io.norveto.auditlog.publishers.configuration.StartTracking;
import io.norveto.auditlog.publishers.configuration.StopTracking;
import io.norveto.auditlog.publishers.configuration.TrackingConfiguration;
import io.norveto.auditlog.publishers.configuration.TrackingConfigurationBuilder;
import io.norveto.auditlog.runtime.AuditlogRuntimeManager;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.NorvetoBuilder;
import io.norveto.sdk.configuration.spring.NorvetoSpringConfig;
import io.norveto.sdk.tracking.ErrorHandler;
import io.norveto.sdk.tracking.RetryingErrorHandler;
import io.norveto.sdk.tracking.client.TrackingClient;

import java.time.Instant;
import java.util.Collection;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@Slf4j
@SpringBootApplication
@Import(NorvetoSpringConfig.class)
public class Auditlog implements ApplicationRunner {
    public static final ErrorHandler ERROR_HANDLER = new RetryingErrorHandler();

    private final Client client;
    private final TrackingConfigurationBuilder trackingConfigurationBuilder;

    public Auditlog(Client client) {
        this.client = client;
        // The builder is created here rather than injected, so it always works with its own new
        // IndexRangeCalculator.
        trackingConfigurationBuilder = new TrackingConfigurationBuilder(new IndexRangeCalculator());
        log.info("Using {}", client.getClass().getSimpleName());
    }

    public static void main(String... args) {
        SpringApplication.run(Auditlog.class, args);
    }

    /**
     * Spring calls this injected method with the NorvetoBuilder bean while wiring the application,
     * and the four features are switched off on that builder.
     */
    @Autowired
    public void customizer(NorvetoBuilder norvetoBuilder) {
        norvetoBuilder.disableErrorReporting()
                .disableAutomaticAggregateCaching()
                .disableScheduledCommandHandler()
                .disableTrackingMetrics();
    }

    @Override
    public void run(ApplicationArguments args) {
        var runtimeRegistration = Norveto.get().registerHandlers(new AuditlogRuntimeManager(client));
        // Cancelling the registration before shutdown detaches the runtime handlers before
        // Norveto closes.
        Norveto.get().beforeShutdown(runtimeRegistration::cancel);

        var transitionTime = resolveTransitionTime(args);
        boolean resetToTransitionTime = resolveResetToTransitionTime();
        // Configurations are built once per run, and transitionTime may be null when neither
        // source supplies a value.
        var configurations = trackingConfigurationBuilder.buildAllConfigurations(false, transitionTime);
        log.info("Bootstrapping {} ingestion trackers from trough environment settings", configurations.size());
        // Configurations are handled one after another, each command call returns its result
        // before the next step, and an exception thrown inside the lambda ends the loop for the
        // remaining ones.
        configurations.forEach(configuration -> {
            // bootstrap all configurations
            TrackingConfiguration saved = Norveto.sendCommandAndWait(ConfigureMessageTracker.from(configuration));
            if (saved.enabled()) {
                resetToTransitionTime(Norveto.get().client(), saved, resetToTransitionTime);
                Norveto.sendCommandAndWait(new StartTracking(saved));
            } else {
                Norveto.sendCommandAndWait(new StopTracking(saved.id()));
            }
        });
    }

    /**
     * Command-line values come before the property, values are trimmed and blank ones skipped, and
     * only the first remaining one is parsed with Instant.parse, which needs ISO-8601 form ending
     * in Z. A malformed first value throws instead of falling through to later ones, and with no
     * values the result is null.
     */
    static Instant resolveTransitionTime(ApplicationArguments args) {
        return Stream.concat(
                        Stream.ofNullable(args.getOptionValues("transitionTime")).flatMap(Collection::stream),
                        Stream.ofNullable(ApplicationProperties.getProperty("TRANSITION_TIME")))
                .map(String::trim)
                .filter(transitionTime -> !transitionTime.isBlank())
                .peek(transitionTime -> log.info("Transition time: {}", transitionTime))
                .map(Instant::parse)
                .findFirst().orElse(null);
    }

    static boolean resolveResetToTransitionTime() {
        // Defaults to false when the property is not set.
        return ApplicationProperties.getBooleanProperty("AUDITLOG_RESET_TO_TRANSITION_TIME", false);
    }

    static void resetToTransitionTime(io.norveto.sdk.configuration.client.Client client,
                                      TrackingConfiguration configuration, boolean enabled) {
        // Nothing is reset when the switch is off, for backfill configurations, or when there is
        // no minimum index to reset to.
        if (!enabled || configuration.backfill() || configuration.indexRange() == null
                || configuration.indexRange().getMinIndex() == null) {
            return;
        }
        long minIndex = configuration.indexRange().getMinIndex();
        log.info("Resetting consumer {} for {}{} to transition time index {}",
                 configuration.consumerName(), configuration.messageType(),
                 configuration.topic() == null ? "" : " topic " + configuration.topic(), minIndex);
        // join blocks until the position reset completes, so run sends StartTracking only
        // afterwards.
        trackingClient(client, configuration).resetPosition(configuration.consumerName(), minIndex).join();
    }

    static TrackingClient trackingClient(io.norveto.sdk.configuration.client.Client client,
                                         TrackingConfiguration configuration) {
        return client.forNamespace(configuration.targetNamespace())
                .getTrackingClient(configuration.messageType(), configuration.topic());
    }
}
