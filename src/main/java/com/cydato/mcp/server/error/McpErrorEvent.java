package com.cydato.mcp.server.error;

import com.cydato.mcp.sdk.model.McpToolError;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.time.Instant;
import java.util.Map;

/**
 * A structured error event for MCP tool failures.
 *
 * <p>Carries full context for debugging and observability.
 *
 * <p>Each event carries an {@link McpErrorCode} for programmatic
 * error classification.
 *
 * <h3>Fields</h3>
 * <ul>
 *   <li>{@code errorCode} — error code</li>
 *   <li>{@code toolName} — failed tool</li>
 *   <li>{@code callId} — call ID</li>
 *   <li>{@code graphId} — graph ID</li>
 *   <li>{@code executionId} — execution ID</li>
 *   <li>{@code nodeId} — node ID</li>
 *   <li>{@code correlationId} — request correlation ID</li>
 *   <li>{@code environment} — deployment environment</li>
 *   <li>{@code message} — error message</li>
 *   <li>{@code retryable} — whether the error is retryable</li>
 *   <li>{@code timestamp} — error occurrence time</li>
 * </ul>
 */
public record McpErrorEvent(
        McpErrorCode errorCode,
        String toolName,
        String callId,
        String graphId,
        String executionId,
        String nodeId,
        String correlationId,
        String environment,
        String message,
        boolean retryable,
        Instant timestamp
) {

    /**
     * Only errorCode and toolName are required. The id and context fields may be null and get
     * placeholders in toMap(). A null timestamp becomes the construction time.
     */
    public McpErrorEvent {
        if (errorCode == null) throw new IllegalArgumentException("errorCode required");
        if (toolName == null) throw new IllegalArgumentException("toolName required");
        if (timestamp == null) timestamp = Instant.now();
    }

    /**
     * Creates an error event from an {@link McpToolError} with additional context.
     *
     * @param error the MCP tool error
     * @param callId the call ID
     * @param graphId the graph ID
     * @param executionId the execution ID
     * @param nodeId the node ID
     * @param correlationId correlation ID
     * @param environment deployment environment name
     * @return a populated McpErrorEvent with the appropriate {@link McpErrorCode}
     */
    public static McpErrorEvent from(McpToolError error, String callId, String graphId,
                                      String executionId, String nodeId, String correlationId,
                                      String environment) {
        // A null tool name on the error is rejected by the constructor. The timestamp is the
        // moment of conversion, not when the error occurred.
        return new McpErrorEvent(
                mapErrorCode(error),
                error.toolName(),
                callId,
                graphId,
                executionId,
                nodeId,
                correlationId,
                environment,
                error.message(),
                error.retryable(),
                Instant.now()
        );
    }

    /**
     * Maps an {@link McpToolError} variant to the corresponding {@link McpErrorCode}.
     */
    public static McpErrorCode mapErrorCode(McpToolError error) {
        // This pattern switch has no default, so it compiles only while it covers every
        // McpToolError variant. Adding a variant breaks compilation here until it is mapped. A
        // null error throws NullPointerException.
        return switch (error) {
            case McpToolError.ToolNotFound e  -> McpErrorCode.TOOL_NOT_FOUND;
            case McpToolError.ToolRetired e   -> McpErrorCode.TOOL_RETIRED;
            case McpToolError.ToolInactive e  -> McpErrorCode.TOOL_INACTIVE;
            case McpToolError.PolicyDenied e  -> McpErrorCode.POLICY_DENIED;
            case McpToolError.InvalidInput e  -> McpErrorCode.INVALID_INPUT_SCHEMA;
            case McpToolError.InvalidOutput e -> McpErrorCode.INVALID_OUTPUT_SCHEMA;
            case McpToolError.AdapterFailure e -> McpErrorCode.ADAPTER_FAILURE;
            case McpToolError.Timeout e       -> McpErrorCode.TOOL_TIMEOUT;
            case McpToolError.BackendDown e   -> McpErrorCode.BACKEND_UNAVAILABLE;
        };
    }

    /**
     * Converts to a Map for JSON serialization.
     * Includes the numeric error code for programmatic classification.
     */
    public Map<String, Object> toMap() {
        // Map.ofEntries rejects null values, so every nullable field is replaced by "unknown",
        // "default" or "". The result is immutable, and its iteration order is unspecified.
        return Map.ofEntries(
                Map.entry("errorCode", errorCode.name()),
                Map.entry("errorCodeNumeric", errorCode.code()),
                Map.entry("toolName", toolName),
                Map.entry("callId", callId != null ? callId : "unknown"),
                Map.entry("graphId", graphId != null ? graphId : "unknown"),
                Map.entry("executionId", executionId != null ? executionId : "unknown"),
                Map.entry("nodeId", nodeId != null ? nodeId : "unknown"),
                Map.entry("correlationId", correlationId != null ? correlationId : "unknown"),
                Map.entry("environment", environment != null ? environment : "default"),
                Map.entry("message", message != null ? message : ""),
                Map.entry("retryable", retryable),
                Map.entry("timestamp", timestamp.toString())
        );
    }
}
