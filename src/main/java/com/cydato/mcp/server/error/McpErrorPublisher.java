package com.cydato.mcp.server.error;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes MCP tool invocation errors to an event topic.
 *
 * <p>Error events are published to a configurable topic (default: {@code mcp-tool-errors})
 * with context including graph ID, execution ID, node ID, and correlation ID.
 *
 * <p>If publishing fails, the error is logged but does not propagate — this is a
 * best-effort notification mechanism.
 */
public class McpErrorPublisher {

    private static final Logger log = LoggerFactory.getLogger(McpErrorPublisher.class);
    /**
     * A single shared mapper is used for all instances. It is never reconfigured after creation.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** Default topic for MCP error events. */
    public static final String DEFAULT_ERROR_TOPIC = "mcp-tool-errors";

    private final EventPublisher eventPublisher;
    private final String errorTopic;

    /**
     * Creates a publisher with the default error topic.
     *
     * @param eventPublisher event publisher
     */
    public McpErrorPublisher(EventPublisher eventPublisher) {
        this(eventPublisher, DEFAULT_ERROR_TOPIC);
    }

    /**
     * Creates a publisher with a custom error topic.
     *
     * @param eventPublisher event publisher
     * @param errorTopic target topic for error events
     */
    public McpErrorPublisher(EventPublisher eventPublisher, String errorTopic) {
        this.eventPublisher = eventPublisher;
        this.errorTopic = errorTopic;
    }

    /**
     * Publishes an error event (async, best-effort).
     *
     * @param errorEvent the error event
     */
    public void publish(McpErrorEvent errorEvent) {
        try {
            // The payload is the toMap() view, so it carries the placeholders and the numeric code
            // rather than the raw record fields.
            byte[] payload = objectMapper.writeValueAsBytes(errorEvent.toMap());

            StreamEvent event = StreamEvent.builder()
                    .topic(errorTopic)
                    .type("mcp.tool.error." + errorEvent.errorCode().name().toLowerCase())
                    .key(errorEvent.toolName())
                    .payload(payload)
                    .header("mcp.error_code", String.valueOf(errorEvent.errorCode().code()))
                    .header("mcp.tool_name", errorEvent.toolName())
                    .header("mcp.graph_id", errorEvent.graphId())
                    .header("mcp.execution_id", errorEvent.executionId())
                    .header("mcp.node_id", errorEvent.nodeId())
                    .header("mcp.correlation_id", errorEvent.correlationId())
                    .header("mcp.retryable", String.valueOf(errorEvent.retryable()))
                    .build();

            // This does not wait for delivery. An asynchronous failure is only logged and never
            // reaches the caller.
            eventPublisher.publish(event)
                    .thenAccept(meta -> {
                        log.debug("Published error event for tool '{}' (code={}) to {}/{}",
                                errorEvent.toolName(), errorEvent.errorCode().code(),
                                meta.topic(), meta.partition());
                    })
                    .exceptionally(ex -> {
                        log.warn("Failed to publish error event for tool '{}': {}",
                                errorEvent.toolName(), ex.getMessage());
                        // Returning null completes the recovered stage normally.
                        return null;
                    });

        } catch (JsonProcessingException e) {
            // Only serialization failures are caught. Exceptions thrown synchronously by the
            // builder or by publish() propagate to the caller.
            log.warn("Failed to serialize error event for tool '{}': {}",
                    errorEvent.toolName(), e.getMessage());
        }
    }
}
