/*
 * Models each way a tool call can fail as a record of a sealed interface, so a switch over
 * McpToolError can cover all nine cases. Every variant carries the tool name and a message, and
 * each answers retryable() with a fixed value: ToolInactive, Timeout and BackendDown return true,
 * the other six return false. Four variants add one detail field each: the denial reason, the
 * underlying cause, the timeout in seconds, or the backend name.
 */
package com.cydato.mcp.sdk.model;

/**
 * Sealed error types for MCP tool execution failures.
 */
public sealed interface McpToolError permits
        McpToolError.ToolNotFound,
        McpToolError.ToolRetired,
        McpToolError.ToolInactive,
        McpToolError.PolicyDenied,
        McpToolError.InvalidInput,
        McpToolError.InvalidOutput,
        McpToolError.AdapterFailure,
        McpToolError.Timeout,
        McpToolError.BackendDown {

    String toolName();

    String message();

    /**
     * Constant per record type; no variant reads its own fields to decide it.
     */
    boolean retryable();

    record ToolNotFound(String toolName, String message) implements McpToolError {
        @Override
        public boolean retryable() { return false; }
    }

    record ToolRetired(String toolName, String message) implements McpToolError {
        @Override
        public boolean retryable() { return false; }
    }

    record ToolInactive(String toolName, String message) implements McpToolError {
        @Override
        public boolean retryable() { return true; }
    }

    record PolicyDenied(String toolName, String message, String reason) implements McpToolError {
        @Override
        public boolean retryable() { return false; }
    }

    record InvalidInput(String toolName, String message) implements McpToolError {
        @Override
        public boolean retryable() { return false; }
    }

    record InvalidOutput(String toolName, String message) implements McpToolError {
        @Override
        public boolean retryable() { return false; }
    }

    record AdapterFailure(String toolName, String message, Throwable cause) implements McpToolError {
        /**
         * Shorter form for failures with no underlying Throwable, leaving cause null.
         */
        public AdapterFailure(String toolName, String message) {
            this(toolName, message, null);
        }

        @Override
        public boolean retryable() { return false; }
    }

    record Timeout(String toolName, String message, long timeoutSeconds) implements McpToolError {
        @Override
        public boolean retryable() { return true; }
    }

    record BackendDown(String toolName, String message, String backend) implements McpToolError {
        @Override
        public boolean retryable() { return true; }
    }
}
