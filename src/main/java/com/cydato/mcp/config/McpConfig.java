/*
 * Holds the server settings (connector list, role-check flag, async timeout) as a mutable bean,
 * and validate() checks them by collecting every problem as a readable message instead of
 * throwing. Callers fill in the fields, then call validate() and treat an empty list as a valid
 * config.
 */
package com.cydato.mcp.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Configuration for the MCP server.
 *
 * <p>Includes validation to ensure connector configs have required fields
 * and valid types.
 */
public class McpConfig {

    /**
     * Connector types are matched exactly and case-sensitively, so "REST" is reported as invalid.
     * Set.of has no fixed iteration order, so the list printed in the error message may appear in
     * any order.
     */
    private static final Set<String> VALID_CONNECTOR_TYPES = Set.of(
            "rest", "database", "vector_db", "filesystem"
    );

    private List<ConnectorConfig> connectors = new ArrayList<>();
    private boolean rbacEnabled = true;
    /**
     * 30000 ms is 30 seconds; validate() rejects zero or negative values.
     */
    private long asyncTimeoutMs = 30000;

    public List<ConnectorConfig> getConnectors() { return Collections.unmodifiableList(connectors); }
    public void setConnectors(List<ConnectorConfig> connectors) {
        // Copies the given list so later changes to the caller's list don't reach this config, and
        // turns null into an empty list so validate() never sees a null field; the getter hands
        // out only a read-only view.
        this.connectors = connectors != null ? new ArrayList<>(connectors) : new ArrayList<>();
    }

    public boolean isRbacEnabled() { return rbacEnabled; }
    public void setRbacEnabled(boolean rbacEnabled) { this.rbacEnabled = rbacEnabled; }

    public long getAsyncTimeoutMs() { return asyncTimeoutMs; }
    public void setAsyncTimeoutMs(long asyncTimeoutMs) { this.asyncTimeoutMs = asyncTimeoutMs; }

    /**
     * Validates the entire config and returns a list of error messages.
     * Returns an empty list if config is valid.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();

        if (asyncTimeoutMs <= 0) {
            errors.add("asyncTimeoutMs must be positive, got: " + asyncTimeoutMs);
        }

        for (int i = 0; i < connectors.size(); i++) {
            ConnectorConfig cc = connectors.get(i);
            // Messages carry the zero-based index, e.g. a second entry with type "http" yields
            // "connectors[1]: invalid type 'http', must be one of: ...". The three checks run
            // independently, so one entry can add up to three messages.
            String prefix = "connectors[" + i + "]: ";

            if (cc.getName() == null || cc.getName().isBlank()) {
                errors.add(prefix + "name is required");
            }
            if (cc.getType() == null || cc.getType().isBlank()) {
                errors.add(prefix + "type is required");
            } else if (!VALID_CONNECTOR_TYPES.contains(cc.getType())) {
                errors.add(prefix + "invalid type '" + cc.getType()
                        + "', must be one of: " + VALID_CONNECTOR_TYPES);
            }
            if (cc.getUrl() == null || cc.getUrl().isBlank()) {
                errors.add(prefix + "url is required");
            }
        }

        return errors;
    }

    public static class ConnectorConfig {
        private String name;
        private String type;
        private String url;
        private String description;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
    }
}
