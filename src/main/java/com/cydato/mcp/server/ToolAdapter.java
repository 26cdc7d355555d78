package com.cydato.mcp.server;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.tool.Tool;

import java.util.List;
import java.util.Map;

/**
 * Serves a gateway {@link Tool} (a REST or database connector) as an MCP tool: the request's
 * arguments go to {@link Tool#execute}, and its {@link ToolResult} comes back as a
 * {@link ToolCallResponse}.
 */
public class ToolAdapter implements McpToolAdapter {

    private final Tool tool;
    private final ToolDescriptor descriptor;

    public ToolAdapter(Tool tool, ToolDescriptor descriptor) {
        this.tool = tool;
        this.descriptor = descriptor;
    }

    @Override
    public ToolDescriptor descriptor() {
        return descriptor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ToolCallResponse execute(ToolCallRequest request) {
        ToolResult result = tool.execute(request.arguments());
        if (!result.success()) {
            return ToolCallResponse.error(request.callId(), request.toolName(),
                    result.errorMessage(), result.duration());
        }
        // A map result is structured data; anything else is sent as its text.
        ToolCallResponse.ContentBlock block = result.result() instanceof Map<?, ?> map
                ? ToolCallResponse.ContentBlock.json((Map<String, Object>) map)
                : ToolCallResponse.ContentBlock.text(String.valueOf(result.result()));
        return ToolCallResponse.success(request.callId(), request.toolName(), List.of(block),
                result.duration());
    }

    @Override
    public void shutdown() {
        if (tool instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                throw new IllegalStateException("Failed to close tool '" + tool.getName() + "'", e);
            }
        }
    }
}
