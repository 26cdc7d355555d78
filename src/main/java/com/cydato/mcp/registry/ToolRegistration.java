package com.cydato.mcp.registry;

import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import java.time.Instant;

/**
 * A tool adapter as held by {@link VersionedToolRegistry}, with its lifecycle state and times.
 */
public record ToolRegistration(
        McpToolAdapter adapter,
        ToolDescriptor descriptor,
        ToolLifecycle lifecycle,
        Instant registeredAt,
        Instant updatedAt
) {

    /**
     * A copy in the given lifecycle state, keeping registeredAt and moving updatedAt to now.
     */
    public ToolRegistration withLifecycle(ToolLifecycle lifecycle) {
        return new ToolRegistration(adapter, descriptor, lifecycle, registeredAt, Instant.now());
    }
}
