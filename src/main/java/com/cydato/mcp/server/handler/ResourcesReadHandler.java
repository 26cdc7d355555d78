package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.protocol.McpResourceContent;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code resources/read} requests.
 *
 * <p>Reads the contents of a resource by URI.</p>
 *
 * <h3>Request params:</h3>
 * <ul>
 *   <li>{@code uri} — the resource URI (e.g., "streamflow://engine/status")</li>
 * </ul>
 *
 * <h3>What it returns:</h3>
 * <pre>{@code
 * {
 *   "contents": [
 *     {"uri": "streamflow://engine/status", "mimeType": "application/json", "text": "{...}"}
 *   ]
 * }
 * }</pre>
 */
public class ResourcesReadHandler {

    private static final Logger log = LoggerFactory.getLogger(ResourcesReadHandler.class);
    private final ResourceRegistry registry;

    public ResourcesReadHandler(ResourceRegistry registry) {
        this.registry = registry;
    }

    /**
     * Handles a {@code resources/read} request and returns the resource content.
     *
     * @param request the JSON-RPC request with {@code uri} in params
     * @return the resource content in a {@code contents} array
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        String uri = (String) params.get("uri");
        // A blank URI such as "  " is rejected the same way as a missing one.
        if (uri == null || uri.isBlank()) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing resource URI");
        }

        // The URI is passed as received, with no trimming or normalizing, so any matching rules
        // belong to the registry.
        Optional<McpResourceContent> content = registry.read(uri);
        if (content.isEmpty()) {
            // -32002 marks an unknown resource, apart from -32602 for malformed params. It is the
            // same code PromptsGetHandler uses for an unknown prompt.
            return JsonRpcMessage.error(request.getId(), -32002,
                    "Resource not found: " + uri);
        }

        log.debug("resources/read returning content for: {}", uri);
        // A single content object is wrapped in a list because the reply shape is a "contents"
        // array.
        return JsonRpcMessage.response(request.getId(), Map.of("contents", List.of(content.get().toMap())));
    }
}
