package com.cydato.mcp.sdk;

import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;

/**
 * Backend adapter interface. Each adapter handles execution for a specific backend.
 * <p>
 * Each adapter knows how to execute tools against its specific backend.
 */
public interface McpToolAdapter {

    /** The descriptor of the tool this adapter executes. */
    ToolDescriptor descriptor();

    /**
     * Initialize the adapter.
     * Override to set up connection pools, credentials, etc.
     */
    default void initialize() {
        // no-op by default
    }

    /**
     * Execute a tool call.
     *
     * @param request The tool call request
     * @return The tool call response
     */
    ToolCallResponse execute(ToolCallRequest request);

    /**
     * Shutdown the adapter.
     * Override to close connection pools, flush logs, etc.
     */
    default void shutdown() {
        // no-op by default
    }
}
