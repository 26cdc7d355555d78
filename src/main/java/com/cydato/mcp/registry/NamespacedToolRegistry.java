package com.cydato.mcp.registry;

import com.cydato.common.namespace.NamespaceContext;
import com.cydato.common.namespace.NamespaceRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Namespace-aware facade for tool registration. Each namespace gets its own
 * {@link VersionedToolRegistry}, with lookups scoped to the calling namespace.
 *
 * <p>Usage:
 * <pre>{@code
 * var nsRegistry = new NamespacedToolRegistry(namespaceRegistry);
 *
 * // Register under a specific namespace
 * nsRegistry.register("/fraud/detection", adapter);
 *
 * // Lookup scoped to current NamespaceContext
 * Optional<ToolRegistration> tool = nsRegistry.get("classify_transaction");
 *
 * // Lookup with explicit namespace
 * Optional<ToolRegistration> tool = nsRegistry.get("/fraud/detection", "classify_transaction");
 * }</pre>
 */
public class NamespacedToolRegistry {

    /**
     * Only creations of per-namespace registries are logged here; registrations are logged at
     * debug and lifecycle registrations not at all.
     */
    private static final Logger log = LoggerFactory.getLogger(NamespacedToolRegistry.class);

    private final NamespaceRegistry namespaceRegistry;
    /**
     * Keyed by namespace string. Entries are added only through registryFor and the constructor,
     * and are never removed, so a namespace keeps its registry even after it stops being active.
     */
    private final ConcurrentHashMap<String, VersionedToolRegistry> registries = new ConcurrentHashMap<>();

    public NamespacedToolRegistry(NamespaceRegistry namespaceRegistry) {
        this.namespaceRegistry = namespaceRegistry;
        // Pre-create default namespace registry
        this.registries.put(NamespaceContext.DEFAULT, new VersionedToolRegistry());
    }

    /**
     * Get or create the registry for a namespace.
     */
    private VersionedToolRegistry registryFor(String namespace) {
        // If isActive is false, the exception leaves the map unchanged and escapes to the caller.
        // isActive is checked only when a namespace's registry is first created.
        return registries.computeIfAbsent(namespace, ns -> {
            if (!namespaceRegistry.isActive(ns)) {
                throw new IllegalStateException("Namespace '%s' is not active".formatted(ns));
            }
            log.info("Created tool registry for namespace '{}'", ns);
            return new VersionedToolRegistry();
        });
    }

    // --- Registration (current namespace) ---

    /**
     * Register a tool in the current namespace context.
     */
    public void register(McpToolAdapter adapter) {
        register(NamespaceContext.current(), adapter);
    }

    /**
     * Register a tool in a specific namespace.
     */
    public void register(String namespace, McpToolAdapter adapter) {
        // Throws IllegalStateException for an inactive namespace that has no registry yet.
        registryFor(namespace).register(adapter);
        log.debug("Registered tool '{}' in namespace '{}'", adapter.descriptor().name(), namespace);
    }

    /**
     * Register with explicit lifecycle in the current namespace context.
     */
    public void register(McpToolAdapter adapter, ToolLifecycle lifecycle) {
        register(NamespaceContext.current(), adapter, lifecycle);
    }

    /**
     * Register with explicit lifecycle in a specific namespace.
     */
    public void register(String namespace, McpToolAdapter adapter, ToolLifecycle lifecycle) {
        registryFor(namespace).register(adapter, lifecycle);
    }

    // --- Lookup (scoped to current namespace) ---

    /**
     * Look up a tool in the current namespace context.
     */
    public Optional<ToolRegistration> get(String toolName) {
        // Every current-context overload resolves the namespace once per call through
        // NamespaceContext.current().
        return get(NamespaceContext.current(), toolName);
    }

    /**
     * Look up a tool in a specific namespace.
     */
    public Optional<ToolRegistration> get(String namespace, String toolName) {
        // Lookups use a plain get, so an unknown or inactive namespace yields empty results
        // instead of throwing or creating a registry.
        VersionedToolRegistry reg = registries.get(namespace);
        return reg != null ? reg.get(toolName) : Optional.empty();
    }

    /**
     * Look up an active tool in the current namespace context.
     */
    public Optional<ToolRegistration> getActive(String toolName) {
        return getActive(NamespaceContext.current(), toolName);
    }

    /**
     * Look up an active tool in a specific namespace.
     */
    public Optional<ToolRegistration> getActive(String namespace, String toolName) {
        VersionedToolRegistry reg = registries.get(namespace);
        return reg != null ? reg.getActive(toolName) : Optional.empty();
    }

    /**
     * List all tools in the current namespace context.
     */
    public Collection<ToolRegistration> listAll() {
        return listAll(NamespaceContext.current());
    }

    /**
     * List all tools in a specific namespace.
     */
    public Collection<ToolRegistration> listAll(String namespace) {
        VersionedToolRegistry reg = registries.get(namespace);
        // The empty fallback is immutable, while a real registry returns its live values view.
        return reg != null ? reg.listAll() : Collections.emptyList();
    }

    /**
     * List active tools in the current namespace context.
     */
    public Collection<ToolRegistration> listActive() {
        return listActive(NamespaceContext.current());
    }

    /**
     * List active tools in a specific namespace.
     */
    public Collection<ToolRegistration> listActive(String namespace) {
        VersionedToolRegistry reg = registries.get(namespace);
        return reg != null ? reg.listActive() : Collections.emptyList();
    }

    /**
     * Unregister a tool from the current namespace context.
     */
    public void unregister(String toolName) {
        unregister(NamespaceContext.current(), toolName);
    }

    /**
     * Unregister a tool from a specific namespace.
     */
    public void unregister(String namespace, String toolName) {
        VersionedToolRegistry reg = registries.get(namespace);
        if (reg != null) {
            reg.unregister(toolName);
        }
    }

    // --- Direct access ---

    /** Get the underlying VersionedToolRegistry for a namespace (for advanced use). */
    public VersionedToolRegistry getRegistryFor(String namespace) {
        // Unlike the lookups, this creates the registry if it is missing and can throw for an
        // inactive namespace.
        return registryFor(namespace);
    }

    /** Get the registry for the current namespace context. */
    public VersionedToolRegistry currentRegistry() {
        return registryFor(NamespaceContext.current());
    }

    /** Total tool count across all namespaces. */
    public int totalSize() {
        // A tool name registered in two namespaces counts twice. Under concurrent changes the sum
        // may include some changes and miss others.
        return registries.values().stream().mapToInt(VersionedToolRegistry::size).sum();
    }

    /** Tool count in a specific namespace. */
    public int size(String namespace) {
        VersionedToolRegistry reg = registries.get(namespace);
        return reg != null ? reg.size() : 0;
    }

    /** Number of namespaces that have a registry. */
    public int namespaceCount() {
        // Always at least 1, because "default" is created in the constructor.
        return registries.size();
    }
}
