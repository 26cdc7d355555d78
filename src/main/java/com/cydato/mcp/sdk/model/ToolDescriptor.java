package com.cydato.mcp.sdk.model;

import java.util.Map;

/**
 * Describes a tool to MCP clients: its name, version, description and JSON input schema.
 */
public record ToolDescriptor(
        String name,
        String version,
        String description,
        Map<String, Object> inputSchema
) {

    public ToolDescriptor {
        // A null schema becomes an empty map, so inputSchema() never returns null.
        inputSchema = inputSchema != null ? inputSchema : Map.of();
    }
}
