package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.protocol.McpPromptMessage;
import com.cydato.mcp.server.registry.PromptRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code prompts/get} requests.
 *
 * <p>Resolves a named prompt template with the provided arguments and
 * returns the resulting messages.</p>
 *
 * <h3>Request params:</h3>
 * <ul>
 *   <li>{@code name} — prompt name (e.g., "build-docker-flow")</li>
 *   <li>{@code arguments} — optional object of argument key-value pairs</li>
 * </ul>
 *
 * <h3>What it returns:</h3>
 * <pre>{@code
 * {
 *   "description": "Build a Docker-ready flow from a YAML spec",
 *   "messages": [
 *     {"role": "user", "content": {"type": "text", "text": "..."}}
 *   ]
 * }
 * }</pre>
 */
public class PromptsGetHandler {

    private static final Logger log = LoggerFactory.getLogger(PromptsGetHandler.class);
    private final PromptRegistry registry;

    public PromptsGetHandler(PromptRegistry registry) {
        this.registry = registry;
    }

    /**
     * Handles a {@code prompts/get} request and resolves the prompt template
     * with the provided arguments.
     *
     * @param request the JSON-RPC request with {@code name} and optional {@code arguments}
     * @return the resolved prompt response, or an error response if the prompt is not found
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        String name = (String) params.get("name");
        // A blank name such as "  " is rejected the same way as a missing one.
        if (name == null || name.isBlank()) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing prompt name");
        }

        // Extract arguments; defaults to empty map if not provided
        Map<String, String> arguments = new LinkedHashMap<>();
        Object args = params.get("arguments");
        if (args instanceof Map<?, ?> argsMap) {
            // Keys and values are turned into strings. A number 3 becomes "3" and null becomes "".
            // An arguments value that is not an object is ignored, leaving the map empty.
            argsMap.forEach((k, v) -> arguments.put(k.toString(), v != null ? v.toString() : ""));
        }

        // Verify the prompt exists before attempting to resolve
        if (registry.get(name).isEmpty()) {
            return JsonRpcMessage.error(request.getId(), -32002,
                    "Prompt not found: " + name);
        }

        // Resolve the prompt with the provided arguments
        Optional<List<McpPromptMessage>> messages = registry.resolve(name, arguments);
        if (messages.isEmpty()) {
            return JsonRpcMessage.error(request.getId(), -32603,
                    "Failed to resolve prompt: " + name);
        }

        // Build the response map
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // This second lookup relies on the existence check above for get() to find a value.
        result.put("description", registry.get(name).get().description());
        result.put("messages", messages.get().stream().map(McpPromptMessage::toMap).toList());

        log.debug("prompts/get resolved '{}' into {} message(s)", name, messages.get().size());
        return JsonRpcMessage.response(request.getId(), result);
    }
}
