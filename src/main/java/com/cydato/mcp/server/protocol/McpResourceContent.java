package com.cydato.mcp.server.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content of a resource, as returned by resources/read.
 *
 * @param uri      the resource URI
 * @param mimeType content MIME type
 * @param text     the text content
 */
public record McpResourceContent(
        String uri,
        String mimeType,
        String text
) {
    public static McpResourceContent text(String uri, String mimeType, String text) {
        return new McpResourceContent(uri, mimeType, text);
    }

    public Map<String, Object> toMap() {
        var map = new LinkedHashMap<String, Object>();
        map.put("uri", uri);
        if (mimeType != null) map.put("mimeType", mimeType);
        map.put("text", text);
        return map;
    }
}
