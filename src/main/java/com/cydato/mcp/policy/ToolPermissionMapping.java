/*
 * Decides which Permission a tool call needs. The builder files each mapping as a pattern if its
 * key contains "*" and as an exact name otherwise. The built object checks exact names first, then
 * patterns in the order they were first added, then falls back to a default permission.
 */
package com.cydato.mcp.policy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps tool names to the {@link Permission} required to invoke them. Supports
 * an exact-name match and a "*" glob pattern wildcard; a configurable default
 * permission is used for any tool that matches neither.
 */
public class ToolPermissionMapping {

    private final Map<String, Permission> exactMappings;
    private final Map<String, Permission> patternMappings;
    private final Permission defaultPermission;

    private ToolPermissionMapping(Map<String, Permission> exactMappings,
                                  Map<String, Permission> patternMappings,
                                  Permission defaultPermission) {
        // Exact lookups need no order, so an unordered copy is enough; Map.copyOf throws
        // NullPointerException on any null key or value.
        this.exactMappings = Map.copyOf(exactMappings);
        // Patterns are checked in registration order, so keep that order
        this.patternMappings = Collections.unmodifiableMap(new LinkedHashMap<>(patternMappings));
        this.defaultPermission = defaultPermission;
    }

    public Permission requiredPermission(String toolName) {
        Permission p = exactMappings.get(toolName);
        if (p != null) return p;
        // The first matching pattern wins: with "db_*" added before "*", the tool "db_query" gets
        // the "db_*" permission.
        for (Map.Entry<String, Permission> entry : patternMappings.entrySet()) {
            if (PatternBasedPolicy.matchesGlob(entry.getKey(), toolName)) {
                return entry.getValue();
            }
        }
        return defaultPermission;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Permission> exact = new LinkedHashMap<>();
        private final Map<String, Permission> patterns = new LinkedHashMap<>();
        /**
         * Stays in effect unless defaultPermission is called.
         */
        private Permission defaultPerm = Permission.parse("*:execute");

        public Builder map(String toolNameOrPattern, String permission) {
            Permission p = Permission.parse(permission);
            // Mapping the same key again replaces its permission but keeps its original place in
            // the pattern order.
            if (toolNameOrPattern.contains("*")) {
                patterns.put(toolNameOrPattern, p);
            } else {
                exact.put(toolNameOrPattern, p);
            }
            return this;
        }

        public Builder defaultPermission(String permission) {
            this.defaultPerm = Permission.parse(permission);
            return this;
        }

        public ToolPermissionMapping build() {
            return new ToolPermissionMapping(exact, patterns, defaultPerm);
        }
    }
}
