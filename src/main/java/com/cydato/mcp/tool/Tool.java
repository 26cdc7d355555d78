/*
 * Contract for a named, described operation that takes arguments keyed by name and returns a
 * ToolResult.
 */
package com.cydato.mcp.tool;

import com.cydato.common.model.ToolResult;

import java.util.Map;

public interface Tool {
    String getName();

    String getDescription();

    ToolResult execute(Map<String, Object> arguments);
}
