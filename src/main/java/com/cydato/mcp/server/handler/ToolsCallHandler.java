/*
 * Answers a tools/call JSON-RPC request by checking its params and reading caller context from the
 * optional _meta map. It then resolves the tool's registration, asks the access policy, and runs
 * the tool's adapter on a shared virtual-thread executor with a per-attempt timeout and bounded
 * retries. Every failure path ends in reportError. That method turns a sealed McpToolError into a
 * JSON-RPC error, and publishes an event first when a publisher was given. Configuration is fixed
 * at construction, and handle keeps no state between calls, so one instance can serve concurrent
 * requests.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.observability.ToolCallTracer;
import com.cydato.mcp.policy.AccessPolicy;
import com.cydato.mcp.policy.AccessRequest;
import com.cydato.mcp.policy.BackendUnavailableException;
import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.registry.ToolRegistration;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.McpToolError;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.server.error.McpErrorEvent;
import com.cydato.mcp.server.error.McpErrorPublisher;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles MCP {@code tools/call} requests by executing registered tools
 * with lifecycle checks, policy checks, sealed error classification,
 * structured error publishing, timeout handling, and bounded retries.
 *
 * <p>Processing order:
 * <ol>
 *   <li>Validate request parameters</li>
 *   <li>Resolve caller identity (graphId, executionId, etc.)</li>
 *   <li>Resolve tool — active version, reject INACTIVE/RETIRED</li>
 *   <li>Evaluate access policy — reject if denied</li>
 *   <li>Trace start</li>
 *   <li>Execute tool via adapter (with timeout + bounded retry)</li>
 *   <li>Trace end</li>
 *   <li>Classify errors into sealed {@link McpToolError} types</li>
 *   <li>Publish structured {@link McpErrorEvent} if a publisher is configured</li>
 *   <li>Return JSON-RPC error with error data</li>
 * </ol>
 */
public class ToolsCallHandler {

    private static final Logger log = LoggerFactory.getLogger(ToolsCallHandler.class);

    private final VersionedToolRegistry registry;
    private final AccessPolicy policy;
    private final ToolCallTracer tracer;
    /**
     * May be null, as the five-argument constructor passes; reportError then skips publishing and
     * only returns the JSON-RPC error.
     */
    private final McpErrorPublisher errorPublisher;
    /**
     * Shared by all calls; each submitted attempt runs on its own virtual thread, so a blocked
     * adapter does not hold back other requests.
     */
    private final ExecutorService executor;
    /**
     * Applies to each attempt separately, not to the whole call: with 10 seconds and 2 retries, a
     * tool that always hangs takes about 30 seconds before the timeout error is returned.
     */
    private final int defaultTimeoutSeconds;
    /**
     * Counts runs after the first, so 2 means up to three adapter executions; zero or a negative
     * value gives exactly one.
     */
    private final int defaultMaxRetries;

    public ToolsCallHandler(VersionedToolRegistry registry, AccessPolicy policy,
                            ToolCallTracer tracer, int defaultTimeoutSeconds, int defaultMaxRetries) {
        this(registry, policy, tracer, null, defaultTimeoutSeconds, defaultMaxRetries);
    }

    public ToolsCallHandler(VersionedToolRegistry registry, AccessPolicy policy,
                            ToolCallTracer tracer, McpErrorPublisher errorPublisher,
                            int defaultTimeoutSeconds, int defaultMaxRetries) {
        this.registry = registry;
        this.policy = policy;
        this.tracer = tracer;
        this.errorPublisher = errorPublisher;
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
        this.defaultMaxRetries = defaultMaxRetries;
    }

    @SuppressWarnings("unchecked")
    public JsonRpcMessage handle(JsonRpcMessage request) {
        // Without a params map nothing else can be read, so the call fails as INVALID_PARAMS
        // before any registry or policy work.
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        String toolName = (String) params.get("name");
        // An arguments value that is absent or not a map becomes an empty immutable map, so
        // adapters never see null arguments.
        Map<String, Object> arguments = params.get("arguments") instanceof Map
                ? (Map<String, Object>) params.get("arguments")
                : Map.of();

        if (toolName == null || toolName.isBlank()) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing tool name");
        }

        // 1. Build caller identity
        Map<String, Object> meta = params.get("_meta") instanceof Map
                ? (Map<String, Object>) params.get("_meta")
                : Map.of();

        // getOrDefault only covers a missing key, while Objects.toString also covers a key present
        // with a null value; non-string values are stringified, so a numeric graphId 42 becomes
        // "42".
        String callerGraph = Objects.toString(meta.getOrDefault("graphId", "unknown"), "unknown");
        String executionId = Objects.toString(meta.getOrDefault("executionId", "unknown"), "unknown");
        String environment = Objects.toString(meta.getOrDefault("environment", "default"), "default");
        String nodeId = Objects.toString(meta.getOrDefault("nodeId", "unknown"), "unknown");
        String correlationId = Objects.toString(meta.getOrDefault("correlationId", "unknown"), "unknown");

        // Holds at most one entry, the principal marker; it stays empty when no non-blank
        // principalId is supplied.
        List<String> callerRoles = new ArrayList<>();

        // The caller is named by its principal. Roles the client lists in its metadata are not
        // taken: the policies resolve the principal's roles themselves.
        Object principalId = meta.get("principalId");
        if (principalId != null && !principalId.toString().isBlank()) {
            // A principalId of abc becomes the single role "principal:abc".
            callerRoles.add("principal:" + principalId);
        }

        // 2. Build structured call request
        String callId = UUID.randomUUID().toString();
        // The callId is a fresh random UUID per request and links the trace, the retry logs and
        // any published error event for this call.
        ToolCallRequest callRequest = new ToolCallRequest(
                callId, toolName, arguments, callerGraph, executionId, environment,
                nodeId, correlationId
        );

        // 3. Resolve tool — active version, reject INACTIVE/RETIRED
        Optional<ToolRegistration> regOpt = registry.getActive(toolName);
        // No active version exists, so any registration is looked up to tell an unknown tool apart
        // from one in a non-callable lifecycle.
        if (regOpt.isEmpty()) {
            // Check if it exists but is INACTIVE or RETIRED for a clear error
            regOpt = registry.get(toolName);
            if (regOpt.isEmpty()) {
                return reportError(request.getId(), callRequest,
                        new McpToolError.ToolNotFound(toolName, toolName));
            }

            ToolRegistration found = regOpt.get();
            switch (found.lifecycle()) {
                case INACTIVE -> {
                    return reportError(request.getId(), callRequest,
                            new McpToolError.ToolInactive(toolName,
                                    "'" + toolName + "' is registered but not yet activated"));
                }
                case RETIRED -> {
                    return reportError(request.getId(), callRequest,
                            new McpToolError.ToolRetired(toolName,
                                    "'" + toolName + "' has been retired and no longer accepts calls"));
                }
                // Breaking out here leaves regOpt holding the deprecated registration, which is
                // then executed like an active one.
                case DEPRECATED -> {
                    // DEPRECATED still allows new calls but logs a warning
                    log.warn("Tool '{}' is deprecated — allowing call with warning", toolName);
                }
                default -> { /* ACTIVE — shouldn't reach here, but safe fallback */ }
            }
        }

        // regOpt is present here: either getActive found it, or get found one whose lifecycle was
        // not INACTIVE or RETIRED.
        ToolRegistration registration = regOpt.get();

        // 4. Evaluate policy — reject if denied
        PolicyDecision decision;
        try {
            // Only the caller graph, tool name, environment and principal marker reach the policy;
            // the tool arguments are not part of the decision.
            decision = policy.evaluate(
                    new AccessRequest(callerGraph, toolName, environment, callerRoles));
        } catch (BackendUnavailableException e) {
            // Policy backend failure: deny the call with a BackendDown error
            log.error("Backend unavailable during policy evaluation for tool '{}': {}",
                    toolName, e.getMessage());
            // A policy backend failure denies the call without tracing a start, and the detail
            // reads "backend: message".
            return reportError(request.getId(), callRequest,
                    new McpToolError.BackendDown(toolName, e.backend() + ": " + e.getMessage(), e.backend()));
        }

        if (!decision.allowed()) {
            // Denials are traced through traceDenied instead of traceStart, so no start or end is
            // recorded for them.
            tracer.traceDenied(callRequest, decision.reason());
            return reportError(request.getId(), callRequest,
                    new McpToolError.PolicyDenied(toolName, decision.reason(), decision.reason()));
        }

        // 5. Trace start
        Instant start = tracer.traceStart(callRequest);

        // 6. Execute with timeout + bounded retries
        ToolCallResponse response;
        try {
            // executeWithRetry reports timeouts, adapter exceptions and interrupts as error
            // responses; only a BackendUnavailableException from the final attempt is thrown.
            response = executeWithRetry(registration.adapter(), callRequest);
        } catch (BackendUnavailableException e) {
            // Backend unavailability is reported as BackendDown
            log.error("Backend unavailable during tool execution '{}': {}",
                    toolName, e.getMessage());
            // A synthetic error response with zero duration is traced so the start recorded above
            // still gets a matching end.
            tracer.traceEnd(callRequest, ToolCallResponse.error(
                    callRequest.callId(), toolName,
                    "Backend unavailable: " + e.getMessage(), Duration.ZERO), start);
            return reportError(request.getId(), callRequest,
                    new McpToolError.BackendDown(toolName, e.backend() + ": " + e.getMessage(), e.backend()));
        }

        // 7. Trace end
        tracer.traceEnd(callRequest, response, start);

        // 8. Map response or classify error
        if (response.isError()) {
            // The first text block of the error response drives classification, and the same text
            // becomes the error message.
            String errorText = extractErrorText(response);
            McpToolError error = classifyToSealed(toolName, errorText);
            return reportError(request.getId(), callRequest, error);
        }

        // 9. Success — build MCP-compliant result payload
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> contentList = new ArrayList<>();
        // Each block is keyed by its own type, so a text block holding hi becomes
        // {"type":"text","text":"hi"}.
        for (ToolCallResponse.ContentBlock block : response.content()) {
            Map<String, Object> cb = new LinkedHashMap<>();
            cb.put("type", block.type());
            cb.put(block.type(), block.data());
            contentList.add(cb);
        }
        result.put("content", contentList);
        // Always false here, since error responses returned earlier.
        result.put("isError", response.isError());

        return JsonRpcMessage.response(request.getId(), result);
    }

    // ── Execution with timeout & retry ──

    private ToolCallResponse executeWithRetry(McpToolAdapter adapter, ToolCallRequest request) {
        // Counts from zero, so with maxRetries 2 the attempts are 0, 1 and 2 and the logs print
        // 1/3, 2/3 and 3/3.
        int attempt = 0;
        int maxRetries = this.defaultMaxRetries;

        while (true) {
            Future<ToolCallResponse> future = executor.submit(() -> adapter.execute(request));
            try {
                // Blocks this thread up to the timeout while the adapter runs on a virtual thread.
                ToolCallResponse response = future.get(defaultTimeoutSeconds, TimeUnit.SECONDS);

                // An error response is retried like an exception; the last attempt's response,
                // error or not, is returned unchanged.
                if (!response.isError() || attempt >= maxRetries) {
                    return response;
                }
                // Fall through to retry
            } catch (TimeoutException e) {
                // The timed-out attempt is stopped, so a retry does not run beside it.
                future.cancel(true);
                log.warn("Tool '{}' call '{}' timed out (attempt {}/{})",
                        request.toolName(), request.callId(), attempt + 1, maxRetries + 1);
                if (attempt >= maxRetries) {
                    // The message contains "timed out", which classifyToSealed maps to a Timeout
                    // error; the duration reports the full timeout.
                    return ToolCallResponse.error(
                            request.callId(), request.toolName(),
                            "Tool execution timed out after %ds".formatted(defaultTimeoutSeconds),
                            Duration.ofSeconds(defaultTimeoutSeconds));
                }
            } catch (ExecutionException e) {
                // Logs the adapter's own exception, which ExecutionException wraps as its cause.
                log.error("Tool '{}' call '{}' failed (attempt {}/{}): {}",
                        request.toolName(), request.callId(), attempt + 1, maxRetries + 1,
                        e.getCause().getMessage());
                if (attempt >= maxRetries) {
                    // An unavailable backend keeps its own classification (BackendDown).
                    if (e.getCause() instanceof BackendUnavailableException backendDown) {
                        // BackendUnavailableException is thrown here without a throws clause, so
                        // it is unchecked; handle catches it and reports BackendDown with the
                        // backend name.
                        throw backendDown;
                    }
                    return ToolCallResponse.error(
                            request.callId(), request.toolName(),
                            "Execution error: " + e.getCause().getMessage(),
                            Duration.ZERO);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up without retrying, since the waiting
                // thread itself was interrupted.
                Thread.currentThread().interrupt();
                return ToolCallResponse.error(
                        request.callId(), request.toolName(),
                        "Interrupted", Duration.ZERO);
            }
            // Reached only after a failed attempt that was not the last, whether an error
            // response, a timeout or an exception.
            attempt++;
            log.info("Retrying tool '{}' call '{}' (attempt {}/{})",
                    request.toolName(), request.callId(), attempt + 1, maxRetries + 1);
        }
    }

    // ── Error classification ──

    private static String extractErrorText(ToolCallResponse response) {
        // Non-text blocks are skipped; a response with no text block is classified from "unknown
        // error", which becomes AdapterFailure.
        return response.content().stream()
                .filter(b -> "text".equals(b.type()))
                .map(b -> b.data().toString())
                .findFirst()
                .orElse("unknown error");
    }

    /**
     * Checks run in order, so text containing both "timed out" and "Backend unavailable" is
     * classified as Timeout.
     */
    private static McpToolError classifyToSealed(String toolName, String errorText) {
        if (errorText == null) {
            return new McpToolError.AdapterFailure(toolName, "unknown error");
        }
        if (errorText.contains("timed out")) {
            // The latency passed is 0 because only the error text is available here.
            return new McpToolError.Timeout(toolName, errorText, 0L);
        }
        if (errorText.startsWith("Input validation failed")) {
            return new McpToolError.InvalidInput(toolName, errorText);
        }
        if (errorText.startsWith("Output validation failed")) {
            return new McpToolError.InvalidOutput(toolName, errorText);
        }
        // Unlike the thrown path in handle, the backend name cannot be recovered from text, so it
        // is set to "unknown".
        if (errorText.contains("Backend unavailable") || errorText.contains("backend unavailable")) {
            return new McpToolError.BackendDown(toolName, errorText, "unknown");
        }
        return new McpToolError.AdapterFailure(toolName, errorText);
    }

    // ── Reporting ──

    private JsonRpcMessage reportError(Object requestId,
                                       ToolCallRequest callRequest, McpToolError error) {
        // Reuse errorCode from taxonomy for consistent reporting
        McpErrorCode errorCode = McpErrorEvent.mapErrorCode(error);

        // Emit to error stream
        if (errorPublisher != null) {
            // The event carries the callId and the caller context from the call request, so
            // published errors can be matched to traces.
            McpErrorEvent event = McpErrorEvent.from(
                    error,
                    callRequest.callId(),
                    callRequest.callerGraph(),
                    callRequest.executionId(),
                    callRequest.nodeId(),
                    callRequest.correlationId(),
                    callRequest.environment());
            errorPublisher.publish(event);
        }

        // Map.of builds an immutable map; these fields give clients the error code, the retryable
        // flag and the caller context for correlation.
        Map<String, Object> errorData = Map.of(
                "toolName", error.toolName(),
                "errorCode", errorCode.name(),
                "retryable", error.retryable(),
                "graphId", callRequest.callerGraph(),
                "executionId", callRequest.executionId(),
                "nodeId", callRequest.nodeId(),
                "correlationId", callRequest.correlationId()
        );

        // The McpErrorCode derived from the error type chooses the JSON-RPC error code, and the
        // message comes from the sealed error.
        return errorCode.toError(requestId, error.message(), errorData);
    }
}
