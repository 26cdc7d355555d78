package com.cydato.mcp.server.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An argument a prompt accepts.
 *
 * @param name        argument name
 * @param description human-readable description
 * @param required    whether the argument must be supplied
 */
public record McpPromptArgument(
        String name,
        String description,
        boolean required
) {
    public Map<String, Object> toMap() {
        var map = new LinkedHashMap<String, Object>();
        map.put("name", name);
        if (description != null) map.put("description", description);
        map.put("required", required);
        return map;
    }
}
