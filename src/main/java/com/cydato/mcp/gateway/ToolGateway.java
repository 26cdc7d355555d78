package com.cydato.mcp.gateway;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.config.McpConfig;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.Tool;
import com.cydato.mcp.tool.ToolRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central gateway for tool execution with RBAC enforcement, structured logging,
 * and async batch execution via virtual threads.
 */
public class ToolGateway implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ToolGateway.class);

    /** Sensitive field patterns to redact in logs. */
    private static final Set<String> SENSITIVE_KEYS = Set.of(
        "password", "token", "secret", "key", "credential",
        "api_key", "apikey", "authorization", "auth", "bearer"
    );

    private final ToolRegistry registry;
    private final RbacManager rbacManager;
    private final ExecutorService virtualThreadPool;
    private final boolean rbacEnabled;
    private final Duration asyncTimeout;

    /**
     * Argument rejections are counted nowhere. Denials count in total and denied but not in
     * failed. Every timeout is also counted in failed.
     */
    private final LongAdder totalExecutions = new LongAdder();
    private final LongAdder failedExecutions = new LongAdder();
    private final LongAdder deniedExecutions = new LongAdder();
    private final LongAdder timeoutExecutions = new LongAdder();

    /**
     * Constructs a tool gateway with default configuration.
     *
     * @param registry    the tool registry (catalog)
     * @param rbacManager the RBAC manager for permission checks
     */
    public ToolGateway(ToolRegistry registry, RbacManager rbacManager) {
        this(registry, rbacManager, new McpConfig());
    }

    /**
     * Constructs a tool gateway with explicit configuration.
     *
     * @param registry    the tool registry (catalog)
     * @param rbacManager the RBAC manager for permission checks
     * @param config      the MCP configuration
     */
    public ToolGateway(ToolRegistry registry, RbacManager rbacManager, McpConfig config) {
        if (registry == null) throw new IllegalArgumentException("registry must not be null");
        if (rbacManager == null) throw new IllegalArgumentException("rbacManager must not be null");
        if (config == null) throw new IllegalArgumentException("config must not be null");
        this.registry = registry;
        this.rbacManager = rbacManager;
        // Each submitted task gets a new virtual thread, with no bound on how many run at once.
        this.virtualThreadPool = Executors.newVirtualThreadPerTaskExecutor();
        this.rbacEnabled = config.isRbacEnabled();
        this.asyncTimeout = Duration.ofMillis(config.getAsyncTimeoutMs());
    }

    /**
     * Executes a tool on behalf of an agent, enforcing RBAC if enabled.
     *
     * @param agentName the name of the calling agent
     * @param toolName  the name of the tool to execute
     * @param input     the tool input parameters
     * @return the tool execution result
     */
    public ToolResult execute(String agentName, String toolName, Map<String, Object> input) {
        // These early returns come before totalExecutions is incremented, so bad arguments leave
        // every counter unchanged.
        if (agentName == null || agentName.isBlank()) {
            return ToolResult.failure(toolName != null ? toolName : "unknown",
                "agentName must not be null or blank", Duration.ZERO);
        }
        if (toolName == null || toolName.isBlank()) {
            return ToolResult.failure("unknown",
                "toolName must not be null or blank", Duration.ZERO);
        }

        // RBAC runs before the registry lookup, so a denied agent gets the access-denied result
        // even for a tool name that is not registered.
        Instant start = Instant.now();
        totalExecutions.increment();

        // RBAC check (if enabled)
        if (rbacEnabled && !rbacManager.canExecuteTool(agentName, toolName)) {
            log.warn("Agent '{}' denied access to tool '{}'", agentName, toolName);
            deniedExecutions.increment();
            return ToolResult.failure(toolName,
                "Access denied: agent '%s' does not have permission to execute tool '%s'"
                    .formatted(agentName, toolName), Duration.ZERO);
        }

        // Look up tool in registry
        Tool toolEntry = registry.get(toolName).orElse(null);
        // An unknown tool counts as a failure, not a denial.
        if (toolEntry == null) {
            failedExecutions.increment();
            return ToolResult.failure(toolName,
                "Tool '%s' not found in registry".formatted(toolName), Duration.ZERO);
        }

        try {
            // Structured logging with redaction
            if (log.isDebugEnabled()) {
                // This is built only when debug is enabled. It logs key names and never values. A
                // null input logs as "null".
                log.debug("Agent '{}' executing tool '{}' with input keys: {}",
                    agentName, toolName, sanitizeKeys(input));
            }

            // Execute the tool
            ToolResult result = toolEntry.execute(input);
            Duration elapsed = Duration.between(start, Instant.now());

            // A failure result returned by the tool is counted as failed, the same as a thrown
            // exception.
            if (result.success()) {
                log.debug("Tool '{}' executed by agent '{}' in {}ms (success)",
                    toolName, agentName, elapsed.toMillis());
            } else {
                log.warn("Tool '{}' executed by agent '{}' in {}ms (failure: {})",
                    toolName, agentName, elapsed.toMillis(), result.errorMessage());
                failedExecutions.increment();
            }

            return result;

        } catch (Exception e) {
            // Exceptions from the tool become a failure result carrying the time spent so far, so
            // execute does not throw for a tool error.
            Duration elapsed = Duration.between(start, Instant.now());
            log.error("Tool '{}' execution failed for agent '{}'", toolName, agentName, e);
            failedExecutions.increment();
            return ToolResult.failure(toolName,
                "Execution error: " + e.getMessage(), elapsed);
        }
    }

    /**
     * Executes a tool asynchronously on a virtual thread.
     *
     * @param agentName the name of the calling agent
     * @param toolName  the name of the tool to execute
     * @param input     the tool input parameters
     * @return a future containing the tool result
     */
    public CompletableFuture<ToolResult> executeAsync(String agentName, String toolName,
                                                       Map<String, Object> input) {
        // orTimeout completes only the returned future. The supplier keeps running on its virtual
        // thread and may still update counters after the timeout is reported. Tool errors come
        // back as results, so this handler sees timeouts and anything thrown outside execute's try
        // block, such as from the RBAC check or the registry lookup.
        return CompletableFuture.supplyAsync(
            () -> execute(agentName, toolName, input),
            virtualThreadPool
        ).orTimeout(asyncTimeout.toMillis(), TimeUnit.MILLISECONDS)
         .exceptionally(ex -> {
             String name = toolName != null ? toolName : "unknown";
             // A supplier exception arrives wrapped in CompletionException, while the timeout from
             // orTimeout arrives as TimeoutException itself. Unwrapping handles both.
             Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
             if (cause instanceof TimeoutException) {
                 timeoutExecutions.increment();
             }
             failedExecutions.increment();
             // The reported duration is always the full timeout, even when the failure was not a
             // timeout.
             return ToolResult.failure(name,
                 "Async execution failed: " + cause.getMessage(), asyncTimeout);
         });
    }

    /**
     * Executes multiple tools in batch, all submitted asynchronously.
     *
     * @param agentName the name of the calling agent
     * @param toolCalls the list of tool calls (tool name + input pairs)
     * @return a future containing the list of results in the same order
     */
    @SuppressWarnings("unchecked")
    public CompletableFuture<List<ToolResult>> executeBatchAsync(String agentName,
                                                                  List<ToolCall> toolCalls) {
        if (toolCalls == null || toolCalls.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }

        // Every call is submitted before any is awaited, so the calls run concurrently.
        List<CompletableFuture<ToolResult>> futures = new ArrayList<>(toolCalls.size());
        for (ToolCall call : toolCalls) {
            futures.add(executeAsync(agentName, call.toolName(), call.input()));
        }

        // Each future already recovers through exceptionally, so allOf does not fail and join does
        // not throw. Results keep the order of toolCalls.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(v -> {
                List<ToolResult> results = new ArrayList<>(futures.size());
                for (CompletableFuture<ToolResult> f : futures) {
                    results.add(f.join());
                }
                return results;
            });
    }

    /**
     * Returns a snapshot of gateway metrics.
     *
     * @return the current metrics
     */
    public MetricsSnapshot getMetrics() {
        // Each counter is read separately, so the snapshot is not atomic across them.
        return new MetricsSnapshot(
            totalExecutions.sum(),
            failedExecutions.sum(),
            deniedExecutions.sum(),
            timeoutExecutions.sum()
        );
    }

    @Override
    public void close() {
        // Waits up to 5 seconds for running tools, then interrupts them. After shutdown,
        // executeAsync throws RejectedExecutionException from supplyAsync.
        virtualThreadPool.shutdown();
        try {
            if (!virtualThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                virtualThreadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            virtualThreadPool.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Produces a log-safe representation of input keys with sensitive values redacted.
     */
    private String sanitizeKeys(Map<String, Object> input) {
        if (input == null) return "null";
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (String key : input.keySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(key);
            // Only the marker follows a sensitive name. No key has its value written.
            if (SENSITIVE_KEYS.contains(key.toLowerCase())) {
                sb.append("=***REDACTED***");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * A tool invocation request.
     *
     * @param toolName the name of the tool to execute
     * @param input    the tool input parameters
     */
    public record ToolCall(String toolName, Map<String, Object> input) {}

    /**
     * A snapshot of gateway metrics.
     *
     * @param totalExecutions   total execution attempts
     * @param failedExecutions  number of failed executions
     * @param deniedExecutions  number of RBAC-denied executions
     * @param timeoutExecutions number of timed-out executions
     */
    public record MetricsSnapshot(
        long totalExecutions,
        long failedExecutions,
        long deniedExecutions,
        long timeoutExecutions
    ) {}
}
