package com.cydato.mcp.observability;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

/**
 * Thread-safe metrics aggregator for MCP tool calls.
 *
 * <p>Tracks per-tool statistics: call counts, success/failure rates,
 * average latency, and latency percentiles. Designed for embedding in
 * monitoring dashboards and health endpoints.
 *
 * <p>Uses {@link LongAdder} for hot-path counters (lock-free under contention)
 * and a lock-free ring buffer for percentile estimation.
 *
 * <p>Example:
 * <pre>{@code
 * ToolCallMetrics metrics = new ToolCallMetrics();
 *
 * // Record a successful call
 * metrics.recordCallSuccess("get-wiki-search", Duration.ofMillis(42));
 *
 * // Get stats for a specific tool
 * MetricSnapshot snap = metrics.getSnapshot("get-wiki-search");
 * double rate = snap.successRate();
 *
 * long active = metrics.getActiveToolCount();
 * }</pre>
 *
 * @see ToolCallAuditLog
 * @see ToolCallTracer
 */
public class ToolCallMetrics {

    private final Map<String, ToolMetric> metrics = new ConcurrentHashMap<>();
    /**
     * volatile makes a supplier registered on one thread visible to readers on other threads.
     */
    private volatile LongSupplier activeToolCountSupplier;

    /**
     * Registers a supplier for the count of currently active tools.
     *
     * @param supplier returns the current number of registered tools
     */
    public void registerActiveToolCount(LongSupplier supplier) {
        this.activeToolCountSupplier = supplier;
    }

    /**
     * Returns the current number of active (registered) tools,
     * or -1 if no supplier has been registered.
     *
     * @return active tool count, or -1 if unknown
     */
    public long getActiveToolCount() {
        // The field is read once so the null check and the call use the same supplier.
        LongSupplier supplier = activeToolCountSupplier;
        return supplier != null ? supplier.getAsLong() : -1;
    }

    /**
     * Records the start of a tool call.
     *
     * @param toolName the tool being called
     */
    public void recordCallStart(String toolName) {
        ToolMetric m = getOrCreate(toolName);
        // totalCalls counts only calls that started, and outcomes are counted at the end.
        // In-flight calls therefore lower successRate. Denied calls never pass through here and
        // are not in totalCalls.
        m.totalCalls.increment();
    }

    /**
     * Records a successful tool call.
     *
     * @param toolName the tool that was called
     * @param duration how long the call took
     */
    public void recordCallSuccess(String toolName, Duration duration) {
        ToolMetric m = getOrCreate(toolName);
        m.successCalls.increment();
        long ms = duration.toMillis();
        m.totalDurationMs.add(ms);
        // Success, failure and timeout latencies share one histogram, so the percentiles mix all
        // three outcomes.
        m.latencyHistogram.record(ms);
    }

    /**
     * Records a failed tool call.
     *
     * @param toolName the tool that failed
     * @param duration how long the call took before failing
     */
    public void recordCallFailure(String toolName, Duration duration) {
        ToolMetric m = getOrCreate(toolName);
        m.failedCalls.increment();
        long ms = duration.toMillis();
        m.totalDurationMs.add(ms);
        m.latencyHistogram.record(ms);
    }

    /**
     * Records a call that was denied by policy.
     *
     * @param toolName the tool that was denied
     */
    public void recordCallDenied(String toolName) {
        ToolMetric m = getOrCreate(toolName);
        // Denied calls record no duration and do not affect latency or the average.
        m.deniedCalls.increment();
    }

    /**
     * Records a timeout.
     *
     * @param toolName the tool that timed out
     * @param timeout how long the caller waited
     */
    public void recordCallTimeout(String toolName, Duration timeout) {
        ToolMetric m = getOrCreate(toolName);
        m.timeoutCalls.increment();
        long ms = timeout.toMillis();
        m.totalDurationMs.add(ms);
        m.latencyHistogram.record(ms);
    }

    /**
     * Returns a snapshot of metrics for a specific tool.
     */
    public MetricSnapshot getSnapshot(String toolName) {
        ToolMetric m = metrics.get(toolName);
        if (m == null) {
            return MetricSnapshot.EMPTY;
        }
        // Counters are read one at a time while writers continue, so the fields of one snapshot
        // may not be mutually consistent.
        long[] percentiles = m.latencyHistogram.percentiles();
        return new MetricSnapshot(
            m.totalCalls.sum(),
            m.successCalls.sum(),
            m.failedCalls.sum(),
            m.deniedCalls.sum(),
            m.timeoutCalls.sum(),
            m.totalDurationMs.sum(),
            percentiles[0],  // p50
            percentiles[1],  // p95
            percentiles[2]   // p99
        );
    }

    /**
     * Returns snapshots for all recorded tools.
     */
    public Map<String, MetricSnapshot> getAllSnapshots() {
        // Tools added during the iteration may or may not appear.
        var result = new ConcurrentHashMap<String, MetricSnapshot>();
        metrics.forEach((name, m) -> result.put(name, getSnapshot(name)));
        return Collections.unmodifiableMap(result);
    }

    private ToolMetric getOrCreate(String toolName) {
        // An entry is created once per tool name and never removed, so the map grows with the
        // number of distinct tool names.
        return metrics.computeIfAbsent(toolName, k -> new ToolMetric());
    }

    private static class ToolMetric {
        final LongAdder totalCalls = new LongAdder();
        final LongAdder successCalls = new LongAdder();
        final LongAdder failedCalls = new LongAdder();
        final LongAdder deniedCalls = new LongAdder();
        final LongAdder timeoutCalls = new LongAdder();
        final LongAdder totalDurationMs = new LongAdder();
        final LatencyHistogram latencyHistogram = new LatencyHistogram();
    }

    /**
     * Lock-free ring buffer that tracks the last N latency observations
     * and computes percentiles on demand (no boxing, no object allocation).
     *
     * <p>Uses a single long array with circular index. Writers claim
     * slots via {@code AtomicLong#getAndIncrement} on the write position.
     * Readers snapshot the array and sort for percentile computation.
     */
    static class LatencyHistogram {
        /**
         * Percentiles reflect only the most recent 4096 observations.
         */
        private static final int BUFFER_SIZE = 4096;
        private final long[] buffer = new long[BUFFER_SIZE];
        private final AtomicLong writeIndex = new AtomicLong(0);

        void record(long latencyMs) {
            // The modulo wraps the claimed position into the array. The 4097th observation, at
            // index 4096, overwrites slot 0.
            int idx = (int) (writeIndex.getAndIncrement() % BUFFER_SIZE);
            buffer[idx] = latencyMs;
        }

        long[] percentiles() {
            long count = writeIndex.get();
            if (count == 0) return new long[]{0, 0, 0};

            // Until the buffer wraps, only the first count slots hold data. After it wraps, the
            // whole buffer is used.
            int size = (int) Math.min(count, BUFFER_SIZE);
            long[] sorted = new long[size];
            System.arraycopy(buffer, 0, sorted, 0, size);
            Arrays.sort(sorted);

            return new long[]{percentile(sorted, 50), percentile(sorted, 95), percentile(sorted, 99)};
        }

        private static long percentile(long[] sorted, int percentile) {
            // This is the nearest-rank method. For n=4096 and p=95, ceil(3891.2)=3892, giving
            // index 3891. For n=1, every percentile returns the single value.
            int idx = (int) Math.ceil(sorted.length * percentile / 100.0) - 1;
            return sorted[Math.min(idx, sorted.length - 1)];
        }
    }

    /**
     * Immutable snapshot of tool call metrics.
     */
    public record MetricSnapshot(
        long totalCalls,
        long successCalls,
        long failedCalls,
        long deniedCalls,
        long timeoutCalls,
        long totalDurationMs,
        long p50LatencyMs,
        long p95LatencyMs,
        long p99LatencyMs
    ) {
        /**
         * This is returned for tools never seen, so every rate and latency reads 0.
         */
        static final MetricSnapshot EMPTY = new MetricSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0);

        /** Returns the success rate as a fraction (0.0 to 1.0). */
        public double successRate() {
            // The denominator includes in-flight calls. For example, 10 started, 7 succeeded and 1
            // still running gives 0.7.
            return totalCalls == 0 ? 0.0 : (double) successCalls / totalCalls;
        }

        /** Returns the average duration in milliseconds. */
        public double avgDurationMs() {
            // Only outcomes that carry a duration are averaged. For example, 300 ms over 2
            // successes and 1 timeout gives 100.0.
            long completed = successCalls + failedCalls + timeoutCalls;
            return completed == 0 ? 0.0 : (double) totalDurationMs / completed;
        }
    }
}
