// Stand-in for the platform's resource-monitoring service, which on the platform watches the machines the
// applications run on and answers GetResourceMetrics. Here it measures this process and the file system it
// runs on at a fixed step, keeps the samples in memory from its start, and answers from them.
package platform;

import io.norveto.auditlog.resources.api.ApplicationResourceMetrics;
import io.norveto.auditlog.resources.api.BlockStorageMetrics;
import io.norveto.auditlog.resources.api.GetResourceMetrics;
import io.norveto.auditlog.resources.api.ResourceLifecycleEvent;
import io.norveto.auditlog.resources.api.ResourceMetricPoint;
import io.norveto.auditlog.resources.api.ResourceMetricSeries;
import io.norveto.auditlog.resources.api.ResourceMetrics;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.tracking.handling.HandleQuery;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ResourceMetricsService implements AutoCloseable {
    static final Duration STEP = Duration.ofSeconds(10);
    private static final double MEBIBYTE = 1024 * 1024;
    private static final double GIBIBYTE = 1024 * MEBIBYTE;

    record Sample(Instant timestamp, double cpuCores, double cpuLimit, double memoryMiB, double memoryLimitMiB,
                  double diskUsedGiB, double diskCapacityGiB) {
    }

    private final String applicationId = ApplicationProperties.getProperty("NORVETO_APPLICATION_NAME", "auditlog");
    private final Instant started = Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime());
    private final List<Sample> samples = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("resource-sampler").factory());

    public ResourceMetricsService() {
        sampler.scheduleAtFixedRate(() -> samples.add(sample()), 0, STEP.toMillis(), TimeUnit.MILLISECONDS);
    }

    static Sample sample() {
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Runtime runtime = Runtime.getRuntime();
        File root = new File(".").getAbsoluteFile();
        int processors = runtime.availableProcessors();
        return new Sample(Instant.now(), Math.max(0, os.getProcessCpuLoad()) * processors, processors,
                          (runtime.totalMemory() - runtime.freeMemory()) / MEBIBYTE, runtime.maxMemory() / MEBIBYTE,
                          (root.getTotalSpace() - root.getUsableSpace()) / GIBIBYTE, root.getTotalSpace() / GIBIBYTE);
    }

    @HandleQuery
    ResourceMetrics handle(GetResourceMetrics query) {
        List<Sample> inRange = samples.stream()
                .filter(s -> !s.timestamp().isBefore(query.start()) && s.timestamp().isBefore(query.end())).toList();
        var application = new ApplicationResourceMetrics(applicationId,
                series(inRange, Sample::cpuCores, Sample::cpuLimit),
                series(inRange, Sample::memoryMiB, Sample::memoryLimitMiB), List.of());
        var blockStorage = new BlockStorageMetrics(points(inRange, Sample::diskUsedGiB),
                                                   points(inRange, Sample::diskCapacityGiB));
        List<ResourceLifecycleEvent> events = started.isBefore(query.start()) || !started.isBefore(query.end())
                ? List.of() : List.of(new ResourceLifecycleEvent(started, ResourceLifecycleEvent.Kind.RELEASE,
                                                                  applicationId, null, null, null, "started"));
        return new ResourceMetrics(query.start(), query.end(), STEP.toSeconds(), List.of(application), blockStorage,
                                   events);
    }

    private static ResourceMetricSeries series(List<Sample> samples, Function<Sample, Double> usage,
                                               Function<Sample, Double> limit) {
        return new ResourceMetricSeries(points(samples, usage), points(samples, limit),
                                        points(samples, s -> 100 * usage.apply(s) / limit.apply(s)));
    }

    private static List<ResourceMetricPoint> points(List<Sample> samples, Function<Sample, Double> value) {
        return samples.stream().map(s -> new ResourceMetricPoint(
                s.timestamp(), BigDecimal.valueOf(value.apply(s)).setScale(3, RoundingMode.HALF_UP))).toList();
    }

    @Override
    public void close() {
        sampler.shutdownNow();
    }
}
