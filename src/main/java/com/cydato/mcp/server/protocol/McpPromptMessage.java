package com.cydato.mcp.server.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message in a prompt result.
 *
 * @param role    the message role, e.g. "user"
 * @param content the message content (text, image, or resource reference)
 */
public record McpPromptMessage(
        String role,
        Map<String, Object> content
) {
    /**
     * Creates a text message.
     */
    public static McpPromptMessage text(String role, String text) {
        // Map.of rejects null values, so a null text throws NullPointerException. It also gives no
        // key order, so the content fields may serialize in any order.
        return new McpPromptMessage(role, Map.of("type", "text", "text", text));
    }

    /**
     * Creates an image message.
     */
    public static McpPromptMessage image(String role, String base64Data, String mimeType) {
        return new McpPromptMessage(role, Map.of(
                "type", "image", "data", base64Data, "mimeType", mimeType));
    }

    /**
     * Creates a resource reference message.
     */
    public static McpPromptMessage resource(String role, McpResourceContent resource) {
        // The resource is converted to a map right away, so later changes to it are not reflected
        // here, and a null resource throws.
        return new McpPromptMessage(role, Map.of(
                "type", "resource", "resource", resource.toMap()));
    }

    public Map<String, Object> toMap() {
        var map = new LinkedHashMap<String, Object>();
        map.put("role", role);
        // The content map is stored as given and is not copied.
        map.put("content", content);
        return map;
    }
}
