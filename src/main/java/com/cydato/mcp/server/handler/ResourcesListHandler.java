package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpResource;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code resources/list} requests.
 *
 * <p>Returns all registered resources as a JSON-RPC response. Each resource
 * includes its URI, name, description, and MIME type.</p>
 *
 * <h3>What it returns:</h3>
 * <pre>{@code
 * {
 *   "resources": [
 *     {"uri": "streamflow://engine/status", "name": "...", "description": "...", "mimeType": "application/json"},
 *     ...
 *   ]
 * }
 * }</pre>
 */
public class ResourcesListHandler {

    private static final Logger log = LoggerFactory.getLogger(ResourcesListHandler.class);
    private final ResourceRegistry registry;

    public ResourcesListHandler(ResourceRegistry registry) {
        this.registry = registry;
    }

    /**
     * Handles a {@code resources/list} request and returns all registered resources.
     *
     * @param request the JSON-RPC request
     * @return a response containing a {@code resources} array
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        // Request params are not read, so the whole registry comes back in one response, in the
        // order listResources() gives.
        List<Map<String, Object>> resources = registry.listResources().stream()
                .map(McpResource::toMap)
                .toList();

        log.debug("resources/list returning {} resource(s)", resources.size());
        // With no registered resources, the reply is "resources": [] rather than an error.
        return JsonRpcMessage.response(request.getId(), Map.of("resources", resources));
    }
}
