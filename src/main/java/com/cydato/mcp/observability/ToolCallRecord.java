package com.cydato.mcp.observability;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * Immutable audit record of a single MCP tool call.
 *
 * <p>Stored in {@link ToolCallAuditLog} for compliance, debugging, and analytics.
 * Missing timestamp, metadata, duration, node ID and correlation ID are
 * replaced with defaults.
 *
 * @see ToolCallAuditLog
 */
public record ToolCallRecord(
    String callId,
    String toolName,
    String graphId,
    String executionId,
    String environment,
    String nodeId,
    String correlationId,
    boolean success,
    Duration duration,
    String errorMessage,
    Instant timestamp,
    Map<String, String> metadata
) {
    /**
     * Only these five fields get defaults, and the other strings may stay null. A missing
     * timestamp becomes the construction time, not the call time.
     */
    public ToolCallRecord {
        if (timestamp == null) timestamp = Instant.now();
        // A non-null metadata map is kept as passed, so changes to it after construction are
        // visible through the record.
        if (metadata == null) metadata = Map.of();
        if (duration == null) duration = Duration.ZERO;
        if (nodeId == null) nodeId = "unknown";
        if (correlationId == null) correlationId = "unknown";
    }

    /**
     * Creates a minimal record when node/correlation context is unavailable.
     */
    public ToolCallRecord(String callId, String toolName, String graphId,
                          String executionId, String environment,
                          boolean success, Duration duration,
                          String errorMessage, Instant timestamp,
                          Map<String, String> metadata) {
        // This yields the same values the compact constructor would produce for null node and
        // correlation IDs.
        this(callId, toolName, graphId, executionId, environment,
             "unknown", "unknown",
             success, duration, errorMessage, timestamp, metadata);
    }
}
