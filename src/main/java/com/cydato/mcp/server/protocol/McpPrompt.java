package com.cydato.mcp.server.protocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A prompt template discoverable by MCP clients.
 *
 * <p>Prompts are structured templates that MCP clients can retrieve
 * and use to interact with the server in predefined ways.
 *
 * <p>Example prompts for StreamFlow:
 * <ul>
 *   <li>{@code analyze-graph} — analyze a graph's topology</li>
 *   <li>{@code debug-node} — debug a node in a graph</li>
 *   <li>{@code optimize-pipeline} — suggest optimizations</li>
 * </ul>
 *
 * @param name        unique prompt name
 * @param description human-readable description
 * @param arguments   list of arguments the prompt accepts
 */
public record McpPrompt(
        String name,
        String description,
        List<McpPromptArgument> arguments
) {
    public McpPrompt {
        // A null or blank name is rejected because prompts are looked up by name; description may
        // be null.
        if (name == null || name.isBlank()) throw new IllegalArgumentException("name is required");
        // Null arguments become an empty list, so toMap can call isEmpty without a null check.
        if (arguments == null) arguments = List.of();
    }

    /**
     * Converts to MCP prompts/list response format.
     */
    public Map<String, Object> toMap() {
        var map = new LinkedHashMap<String, Object>();
        map.put("name", name);
        if (description != null) map.put("description", description);
        // The arguments key is left out entirely when there are none, rather than being sent as an
        // empty list.
        if (!arguments.isEmpty()) {
            map.put("arguments", arguments.stream().map(McpPromptArgument::toMap).toList());
        }
        return map;
    }
}
