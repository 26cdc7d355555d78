package com.cydato.mcp.server.handler;

import com.cydato.mcp.registry.ToolRegistration;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles MCP {@code tools/list} requests by returning tool descriptors
 * from the {@link VersionedToolRegistry} as MCP-compliant
 * JSON-RPC response payloads.
 *
 * <p>Only returns the tools listed by {@link VersionedToolRegistry#listActive()}.
 */
public class ToolsListHandler {

    private static final Logger log = LoggerFactory.getLogger(ToolsListHandler.class);

    private final VersionedToolRegistry registry;

    public ToolsListHandler(VersionedToolRegistry registry) {
        this.registry = registry;
    }

    /**
     * Handle a {@code tools/list} request.
     * Returns a JSON-RPC response containing the list of active tool descriptors.
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        List<Map<String, Object>> tools = registry.listActive().stream()
                .map(this::toToolSpec)
                .toList();

        Map<String, Object> result = Map.of("tools", tools);

        log.debug("tools/list returning {} active tool(s)", tools.size());
        return JsonRpcMessage.response(request.getId(), result);
    }

    private Map<String, Object> toToolSpec(ToolRegistration reg) {
        ToolDescriptor desc = reg.descriptor();
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("name", desc.name());
        spec.put("description", desc.description());
        spec.put("inputSchema", desc.inputSchema());
        return spec;
    }
}
