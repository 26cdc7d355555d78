package com.cydato.mcp.registry;

import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Versioned tool registry supporting lifecycle management -- register,
 * lookup, and lifecycle transitions for MCP tools.
 */
public class VersionedToolRegistry {

    private static final Logger log = LoggerFactory.getLogger(VersionedToolRegistry.class);

    /**
     * One entry per descriptor name. Re-registering replaces the entry, and earlier registrations
     * are not kept.
     */
    private final ConcurrentHashMap<String, ToolRegistration> tools = new ConcurrentHashMap<>();

    /**
     * Register a tool with default ACTIVE lifecycle.
     */
    public void register(McpToolAdapter adapter) {
        register(adapter, ToolLifecycle.ACTIVE);
    }

    /**
     * Register a tool with an explicit lifecycle state.
     */
    public void register(McpToolAdapter adapter, ToolLifecycle lifecycle) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter must not be null");
        }
        if (lifecycle == null) {
            throw new IllegalArgumentException("lifecycle must not be null");
        }

        String name = adapter.descriptor().name();
        // A fresh registration puts the same instant in both timestamp fields.
        Instant now = Instant.now();
        ToolRegistration registration = new ToolRegistration(
                adapter, adapter.descriptor(), lifecycle, now, now);

        // Replacement is atomic, and the previous lifecycle is discarded in favour of the given
        // one.
        ToolRegistration previous = tools.put(name, registration);
        if (previous != null) {
            log.info("Overwrote existing registration for tool '{}' (previous lifecycle={})",
                    name, previous.lifecycle());
        } else {
            log.info("Registered tool '{}' with lifecycle {}", name, lifecycle);
        }
    }

    /**
     * Remove a tool from the registry.
     */
    public void unregister(String toolName) {
        // An unknown name is only logged and does not throw.
        ToolRegistration removed = tools.remove(toolName);
        if (removed != null) {
            log.info("Unregistered tool '{}'", toolName);
        } else {
            log.warn("Attempted to unregister unknown tool '{}'", toolName);
        }
    }

    /**
     * Look up a tool by name, regardless of lifecycle state.
     */
    public Optional<ToolRegistration> get(String toolName) {
        ToolRegistration reg = tools.get(toolName);
        // Only this lookup warns about deprecation. RETIRED tools are still returned here, without
        // a warning.
        if (reg != null && reg.lifecycle() == ToolLifecycle.DEPRECATED) {
            log.warn("Tool '{}' is deprecated; consider migrating to a replacement", toolName);
        }
        return Optional.ofNullable(reg);
    }

    /**
     * Look up a tool by name only if its lifecycle is {@link ToolLifecycle#ACTIVE}.
     */
    public Optional<ToolRegistration> getActive(String toolName) {
        return Optional.ofNullable(tools.get(toolName))
                .filter(reg -> reg.lifecycle() == ToolLifecycle.ACTIVE);
    }

    /**
     * Return all registered tools, regardless of lifecycle.
     */
    public Collection<ToolRegistration> listAll() {
        // This is a live view backed by the map, not a snapshot. It reflects later changes, and
        // removing through it removes from the registry.
        return tools.values();
    }

    /**
     * Return only tools with {@link ToolLifecycle#ACTIVE} state.
     */
    public Collection<ToolRegistration> listActive() {
        // This is an unmodifiable snapshot taken at call time.
        return tools.values().stream()
                .filter(reg -> reg.lifecycle() == ToolLifecycle.ACTIVE)
                .toList();
    }

    /**
     * Transition a tool to {@link ToolLifecycle#DEPRECATED}.
     */
    public void deprecate(String toolName) {
        transitionLifecycle(toolName, ToolLifecycle.DEPRECATED);
    }

    /**
     * Transition a tool to {@link ToolLifecycle#RETIRED}.
     */
    public void retire(String toolName) {
        transitionLifecycle(toolName, ToolLifecycle.RETIRED);
    }

    /**
     * Transition a tool back to {@link ToolLifecycle#ACTIVE}.
     */
    public void activate(String toolName) {
        transitionLifecycle(toolName, ToolLifecycle.ACTIVE);
    }

    /**
     * Return the number of registered tools.
     */
    public int size() {
        return tools.size();
    }

    private void transitionLifecycle(String toolName, ToolLifecycle target) {
        // Atomic per key. Any lifecycle may move to any other, including the state it already has,
        // and each change is logged.
        tools.computeIfPresent(toolName, (name, existing) -> {
            ToolLifecycle previous = existing.lifecycle();
            ToolRegistration updated = existing.withLifecycle(target);
            log.info("Tool '{}' lifecycle changed: {} -> {}", name, previous, target);
            return updated;
        });
        // computeIfPresent does not report absence, so presence is checked afterwards. An
        // unregister racing in between would also log this warning.
        if (!tools.containsKey(toolName)) {
            log.warn("Cannot change lifecycle for unknown tool '{}'", toolName);
        }
    }
}
