package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code completion/complete} requests.
 *
 * <p>Provides auto-completion suggestions for prompt arguments and resource
 * URI templates. When a user is typing an argument value, this handler
 * returns matching suggestions.</p>
 *
 * <h3>Request params:</h3>
 * <ul>
 *   <li>{@code ref} — reference to a prompt or resource template</li>
 *   <li>{@code argument.name} — name of the argument being completed</li>
 *   <li>{@code argument.value} — partial value typed so far</li>
 * </ul>
 *
 * <h3>What it returns:</h3>
 * <pre>{@code
 * {
 *   "completion": {
 *     "values": ["completion1", "completion2"],
 *     "total": 2,
 *     "hasMore": false
 *   }
 * }
 * }</pre>
 *
 * <p>This is a lightweight implementation: resource references are completed
 * with the URIs of registered resources, prompt arguments yield no
 * suggestions.</p>
 */
public class CompletionHandler {

    private static final Logger log = LoggerFactory.getLogger(CompletionHandler.class);

    private final PromptRegistry promptRegistry;
    private final ResourceRegistry resourceRegistry;

    public CompletionHandler(PromptRegistry promptRegistry, ResourceRegistry resourceRegistry) {
        this.promptRegistry = promptRegistry;
        this.resourceRegistry = resourceRegistry;
    }

    /**
     * Handles a {@code completion/complete} request and returns suggestions
     * for the given argument value.
     *
     * @param request the JSON-RPC request with {@code ref} and {@code argument}
     * @return a response with the {@code completion} object containing suggestions
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        // Extract ref — points to a prompt or resource template
        @SuppressWarnings("unchecked")
        Map<String, Object> ref = (Map<String, Object>) params.get("ref");
        if (ref == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing 'ref' in params");
        }

        String refType = (String) ref.get("type");
        String refName = (String) ref.get("name");

        // Extract argument being completed
        @SuppressWarnings("unchecked")
        Map<String, Object> argument = (Map<String, Object>) params.get("argument");
        if (argument == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing 'argument' in params");
        }

        String argName = (String) argument.get("name");
        String argValue = (String) argument.get("value");
        // A missing value becomes the empty string, which every URI contains, so a resource
        // completion with no typed value returns the first 20 registered URIs.
        if (argValue == null) argValue = "";

        // Generate completions based on ref type and argument
        List<String> values;
        // An unknown or missing ref type is not an error: the reply is a success with an empty
        // values list and total 0.
        if ("ref/prompt".equals(refType)) {
            values = completePromptArgument(refName, argName, argValue);
        } else if ("ref/resource".equals(refType)) {
            values = completeResourceTemplate(refName, argName, argValue);
        } else {
            values = List.of();
        }

        // Build the completion response
        LinkedHashMap<String, Object> completion = new LinkedHashMap<>();
        // LinkedHashMap keeps the keys in the order values, total, hasMore when the map is
        // iterated.
        // At most 20 values are sent; total counts every match and hasMore tells of the rest.
        completion.put("values", values.subList(0, Math.min(values.size(), 20)));
        completion.put("total", values.size());
        completion.put("hasMore", values.size() > 20);

        log.debug("completion/complete returning {} values for {}/{}", values.size(), refType, argName);
        return JsonRpcMessage.response(request.getId(), Map.of("completion", completion));
    }

    /**
     * Completes prompt arguments. Currently yields no suggestions, whether or
     * not the prompt is registered.
     */
    private List<String> completePromptArgument(String promptName, String argName, String prefix) {
        Optional<McpPrompt> prompt = promptRegistry.get(promptName);
        if (prompt.isEmpty()) {
            return List.of();
        }

        return List.of();
    }

    /**
     * Completes resource URI templates with the known resource URIs
     * containing the typed value.
     */
    private List<String> completeResourceTemplate(String templateName, String argName, String prefix) {
        return resourceRegistry.listResources().stream()
                .map(r -> r.uri())
                .filter(uri -> uri.contains(prefix))
                .toList();
    }
}
