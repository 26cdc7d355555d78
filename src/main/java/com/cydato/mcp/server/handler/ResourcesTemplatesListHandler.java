package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpResourceTemplate;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code resources/templates/list} requests.
 *
 * <p>Returns all registered resource URI templates. Templates use
 * {@code {variable}} placeholders to represent dynamic resources.</p>
 *
 * <h3>What it returns:</h3>
 * <pre>{@code
 * {
 *   "resourceTemplates": [
 *     {"uriTemplate": "streamflow://flows/{flowId}", "name": "...", "description": "...", "mimeType": "application/json"},
 *     ...
 *   ]
 * }
 * }</pre>
 */
public class ResourcesTemplatesListHandler {

    private static final Logger log = LoggerFactory.getLogger(ResourcesTemplatesListHandler.class);
    private final ResourceRegistry registry;

    public ResourcesTemplatesListHandler(ResourceRegistry registry) {
        this.registry = registry;
    }

    /**
     * Handles a {@code resources/templates/list} request and returns all registered templates.
     *
     * @param request the JSON-RPC request
     * @return a response containing a {@code resourceTemplates} array
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        // Templates come from listTemplates(), not listResources(), so they appear only here and
        // never in resources/list. Request params are not read.
        List<Map<String, Object>> templates = registry.listTemplates().stream()
                .map(McpResourceTemplate::toMap)
                .toList();

        log.debug("resources/templates/list returning {} template(s)", templates.size());
        // The key is "resourceTemplates". An empty registry gives an empty array.
        return JsonRpcMessage.response(request.getId(), Map.of("resourceTemplates", templates));
    }
}
