package com.cydato.common.model;

import java.time.Duration;

/**
 * The outcome of one tool run: the result on success, the error message on failure, and the time
 * it took either way.
 */
public record ToolResult(
        String toolName,
        boolean success,
        Object result,
        String errorMessage,
        Duration duration
) {

    public static ToolResult success(String toolName, Object result, Duration duration) {
        return new ToolResult(toolName, true, result, null, duration);
    }

    public static ToolResult failure(String toolName, String errorMessage, Duration duration) {
        return new ToolResult(toolName, false, null, errorMessage, duration);
    }
}
