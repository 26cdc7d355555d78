package com.cydato.mcp.server.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource discoverable by MCP clients.
 *
 * <p>Resources expose domain data as URI-addressable content.
 *
 * <p>Resource URIs follow the {@code streamflow://} scheme:
 * <ul>
 *   <li>{@code streamflow://graphs} — list of registered graphs</li>
 *   <li>{@code streamflow://graph/{graphId}/state/{executionId}} — execution state</li>
 *   <li>{@code streamflow://graph/{graphId}/nodes} — graph nodes</li>
 *   <li>{@code streamflow://graph/{graphId}/metrics} — performance metrics</li>
 * </ul>
 *
 * @param uri          unique resource URI (streamflow:// scheme)
 * @param name         human-readable resource name
 * @param description  what this resource provides
 * @param mimeType     content MIME type (e.g. "application/json")
 * @param metadata     optional metadata, emitted as annotations
 */
public record McpResource(
        String uri,
        String name,
        String description,
        String mimeType,
        Map<String, Object> metadata
) {
    /**
     * Only uri and name are validated. description, mimeType and metadata may all be null, and
     * toMap guards each of them.
     */
    public McpResource {
        if (uri == null || uri.isBlank()) throw new IllegalArgumentException("uri is required");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("name is required");
    }

    public McpResource(String uri, String name, String description, String mimeType) {
        // Defaults metadata to an empty map, so no annotations are emitted.
        this(uri, name, description, mimeType, Map.of());
    }

    public McpResource(String uri, String name) {
        // The two-argument form assumes JSON content and leaves out the description.
        this(uri, name, null, "application/json", Map.of());
    }

    /**
     * Converts to MCP resources/list response format.
     */
    public Map<String, Object> toMap() {
        var map = new LinkedHashMap<String, Object>();
        map.put("uri", uri);
        map.put("name", name);
        if (description != null) map.put("description", description);
        if (mimeType != null) map.put("mimeType", mimeType);
        // Metadata is exposed to clients under the key "annotations", and only when it is non-null
        // and non-empty.
        if (metadata != null && !metadata.isEmpty()) map.put("annotations", metadata);
        return map;
    }
}
