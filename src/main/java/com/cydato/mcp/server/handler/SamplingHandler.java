package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code sampling/createMessage} requests.
 *
 * <p>Produces a generated message for a sampling request by delegating to a
 * pluggable LLM backend.</p>
 *
 * <h3>What it does:</h3>
 * <ul>
 *   <li>Receives a sampling request with conversation messages</li>
 *   <li>Delegates to a {@link java.util.function.Function} that produces the actual LLM response</li>
 *   <li>Returns the LLM-generated message as a JSON-RPC response</li>
 * </ul>
 *
 * <h3>Configuration:</h3>
 * The LLM backend is injected via a {@code Function<Map, Map>} that takes
 * the sampling parameters and returns the response.
 * {@link #defaultSamplingFunction()} provides a stub that returns a
 * placeholder message.
 */
public class SamplingHandler {

    private static final Logger log = LoggerFactory.getLogger(SamplingHandler.class);

    /**
     * Pluggable LLM backend — receives sampling params (messages, system prompt,
     * model preferences, etc.) and returns a response Map with role, content,
     * and model fields.
     */
    private final Function<Map<String, Object>, Map<String, Object>> samplingFunction;

    /**
     * Creates a handler with a custom sampling backend.
     *
     * @param samplingFunction function that produces LLM responses
     */
    public SamplingHandler(Function<Map<String, Object>, Map<String, Object>> samplingFunction) {
        this.samplingFunction = samplingFunction;
    }

    /**
     * Handles a {@code sampling/createMessage} request by invoking the
     * configured LLM backend and returning the generated message.
     *
     * @param request the JSON-RPC request with sampling parameters
     * @return a response containing the LLM-generated message
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        // Validate messages array
        Object messages = params.get("messages");
        // messages must be a non-empty array. Its elements are not inspected here.
        if (!(messages instanceof List) || ((List<?>) messages).isEmpty()) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "messages is required and must be non-empty");
        }

        // The backend receives the full params map, not just messages. Any exception it throws
        // becomes a -32603 error carrying the exception message.
        try {
            // Invoke the LLM backend
            Map<String, Object> response = samplingFunction.apply(params);
            // A null result is reported apart from a thrown exception so the two cases read
            // differently to the client.
            if (response == null) {
                return JsonRpcMessage.error(request.getId(), -32603,
                        "Sampling function returned null");
            }

            log.debug("sampling/createMessage completed with model: {}", response.get("model"));
            // The backend's map is returned as the result unchanged; its role, content and model
            // fields are not checked.
            return JsonRpcMessage.response(request.getId(), response);

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("sampling/createMessage failed: {}", e.getMessage());
            return JsonRpcMessage.error(request.getId(), -32603,
                    "Sampling failed: " + e.getMessage());
        }
    }

    /**
     * Creates a stub sampling function that returns a placeholder response.
     */
    public static Function<Map<String, Object>, Map<String, Object>> defaultSamplingFunction() {
        // Every call builds a new map and ignores params, so the reply is the same for every
        // request.
        return params -> {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("role", "assistant");
            result.put("content", Map.of("type", "text", "text",
                    "Sampling not configured — connect an LLM provider via StreamFlow graph engine"));
            // This is the value the debug line in handle() prints as the model.
            result.put("model", "streamflow-stub");
            result.put("stopReason", "endTurn");
            return result;
        };
    }
}
