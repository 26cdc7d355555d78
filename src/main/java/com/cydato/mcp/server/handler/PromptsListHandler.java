package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.registry.PromptRegistry;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code prompts/list} requests.
 *
 * <p>Returns all registered prompts as a JSON-RPC response. Each prompt
 * has a name, description, and optional arguments.</p>
 *
 * <h3>What it returns:</h3>
 * <pre>{@code
 * {
 *   "prompts": [
 *     {"name": "build-docker-flow", "description": "...", "arguments": [...]},
 *     ...
 *   ]
 * }
 * }</pre>
 */
public class PromptsListHandler {

    private static final Logger log = LoggerFactory.getLogger(PromptsListHandler.class);
    private final PromptRegistry registry;

    public PromptsListHandler(PromptRegistry registry) {
        this.registry = registry;
    }

    /**
     * Handles a {@code prompts/list} request and returns all registered prompts.
     *
     * @param request the JSON-RPC request
     * @return a response containing a {@code prompts} array
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        // Request params are not read, so every registered prompt is returned in registry order.
        List<Map<String, Object>> prompts = registry.listPrompts().stream()
                .map(McpPrompt::toMap)
                .toList();

        log.debug("prompts/list returning {} prompt(s)", prompts.size());
        // An empty registry gives "prompts": [], not an error.
        return JsonRpcMessage.response(request.getId(), Map.of("prompts", prompts));
    }
}
