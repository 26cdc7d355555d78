package com.cydato.mcp.sdk.model;

import java.util.Collections;
import java.util.Map;

/**
 * Immutable request to execute an MCP tool.
 */
public record ToolCallRequest(
        String callId,                          // Call identifier
        String toolName,                        // Tool name
        Map<String, Object> arguments,          // Tool arguments
        String namespace,                       // Environment/tenant namespace
        String callerGraph,                     // Calling LangGraph graph name
        String executionId,                     // LangGraph execution ID
        String environment,                     // Target environment
        String nodeId,                          // LangGraph node ID within the graph
        String correlationId                    // Per-call trace ID
) {

    public static final String DEFAULT_NAMESPACE = "default";

    public ToolCallRequest {
        // callId and toolName are the only required fields. Null or blank values throw
        // IllegalArgumentException.
        if (callId == null || callId.isBlank()) {
            throw new IllegalArgumentException("callId must not be blank");
        }
        if (toolName == null || toolName.isBlank()) {
            throw new IllegalArgumentException("toolName must not be blank");
        }
        // This is a read-only view over the caller's map, not a copy, so later changes to that map
        // still show through. Null becomes an empty map.
        arguments = arguments != null ? Collections.unmodifiableMap(arguments) : Map.of();
        // Only namespace falls back when blank. The other optional fields fall back only on null
        // and keep a blank value as given.
        if (namespace == null || namespace.isBlank()) {
            namespace = DEFAULT_NAMESPACE;
        }
        if (callerGraph == null) {
            callerGraph = "unknown";
        }
        if (executionId == null) {
            executionId = "unknown";
        }
        if (environment == null) {
            environment = "default";
        }
        if (nodeId == null) {
            nodeId = "unknown";
        }
        if (correlationId == null) {
            correlationId = "unknown";
        }
    }

    /**
     * Convenience constructor with default namespace.
     */
    public ToolCallRequest(String callId, String toolName, Map<String, Object> arguments,
                           String callerGraph, String executionId, String environment, String nodeId, String correlationId) {
        // This constructor always uses DEFAULT_NAMESPACE, whatever namespace the caller intends.
        this(callId, toolName, arguments, DEFAULT_NAMESPACE, callerGraph, executionId, environment, nodeId, correlationId);
    }

    /**
     * Constructor without nodeId and correlationId.
     * Both default to {@code "unknown"}.
     */
    public ToolCallRequest(String callId, String toolName, Map<String, Object> arguments,
                           String callerGraph, String executionId, String environment) {
        // nodeId and correlationId get the same "unknown" value the canonical constructor would
        // give for null.
        this(callId, toolName, arguments, DEFAULT_NAMESPACE, callerGraph, executionId, environment, "unknown", "unknown");
    }
}
