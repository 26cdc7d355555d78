package com.cydato.mcp.server.protocol;

/**
 * Typed error taxonomy for MCP protocol errors.
 *
 * <p>Standard JSON-RPC errors are preserved (-32700 to -32600),
 * and MCP-specific codes use the -32001 to -32040 range.
 */
public enum McpErrorCode {

    // ── Standard JSON-RPC ──────────────────────────────────────────────────
    PARSE_ERROR(-32700, "Parse error"),
    INVALID_REQUEST(-32600, "Invalid request"),
    INVALID_PARAMS(-32602, "Invalid params"),

    // ── MCP-specific ───────────────────────────────────────────────────────
    TOOL_NOT_FOUND(-32001, "Tool not found"),
    /**
     * MCP codes are grouped in tens: 0x for tool lifecycle, 10 for policy, 20 for schemas, 30 for
     * execution, and 40 for backends.
     */
    TOOL_DEPRECATED(-32002, "Tool deprecated"),
    TOOL_RETIRED(-32003, "Tool retired"),
    TOOL_INACTIVE(-32004, "Tool inactive"),
    POLICY_DENIED(-32010, "Access denied by policy"),
    INVALID_INPUT_SCHEMA(-32020, "Invalid input schema"),
    INVALID_OUTPUT_SCHEMA(-32021, "Invalid output schema"),
    ADAPTER_FAILURE(-32030, "Adapter execution failed"),
    TOOL_TIMEOUT(-32031, "Tool execution timed out"),
    BACKEND_UNAVAILABLE(-32040, "Backend service unavailable");

    private final int code;
    private final String defaultMessage;

    McpErrorCode(int code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    public int code() {
        return code;
    }

    public String defaultMessage() {
        return defaultMessage;
    }

    /**
     * Builds a JSON-RPC error message with this code.
     *
     * @param requestId the JSON-RPC request ID
     * @param detail    additional detail string (appended to default message)
     */
    public JsonRpcMessage toError(Object requestId, String detail) {
        // Example: TOOL_NOT_FOUND with detail "x" gives "Tool not found: x". A null detail gives
        // only the default message, but an empty detail still appends ": ".
        String message = detail != null ? defaultMessage + ": " + detail : defaultMessage;
        return JsonRpcMessage.error(requestId, code, message);
    }

    /**
     * Builds a JSON-RPC error message with this code and structured data.
     */
    public JsonRpcMessage toError(Object requestId, String detail, Object data) {
        String message = detail != null ? defaultMessage + ": " + detail : defaultMessage;
        // The message is built the same way as in the two-argument form, and data is passed
        // through to the error unchanged.
        return JsonRpcMessage.error(requestId, code, message, data);
    }
}
