package com.cydato.mcp.tool;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Catalog of the tools a gateway can run, keyed by tool name.
 */
public class ToolRegistry {

    private final Map<String, Tool> tools = new ConcurrentHashMap<>();

    /**
     * Adds a tool, replacing any earlier tool of the same name.
     */
    public void register(Tool tool) {
        tools.put(tool.getName(), tool);
    }

    public Optional<Tool> get(String name) {
        return Optional.ofNullable(tools.get(name));
    }
}
