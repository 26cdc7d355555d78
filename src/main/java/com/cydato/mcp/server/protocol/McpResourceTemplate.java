package com.cydato.mcp.server.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URI template for resources that are read by parameterized URI.
 *
 * @param uriTemplate the RFC 6570 URI template, e.g. {@code streamflow://graph/{graphId}}
 * @param name        human-readable name
 * @param description what the resources provide
 * @param mimeType    content MIME type
 */
public record McpResourceTemplate(
        String uriTemplate,
        String name,
        String description,
        String mimeType
) {
    /**
     * Converts to MCP resources/templates/list response format.
     */
    public Map<String, Object> toMap() {
        var map = new LinkedHashMap<String, Object>();
        map.put("uriTemplate", uriTemplate);
        map.put("name", name);
        if (description != null) map.put("description", description);
        if (mimeType != null) map.put("mimeType", mimeType);
        return map;
    }
}
