/*
 * Checks that NamespacedToolRegistry keeps a separate tool set per namespace, and that a
 * registration into a namespace not activated in the NamespaceRegistry throws. Calls given no
 * namespace use the current one, which is the one set by NamespaceContext.run inside its block and
 * the default namespace outside it. Adapters come from VersionedToolRegistryTest's helper.
 */
package com.cydato.mcp.registry;

import com.cydato.common.namespace.NamespaceContext;
import com.cydato.common.namespace.NamespaceRegistry;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.cydato.mcp.registry.VersionedToolRegistryTest.adapter;
import static org.junit.jupiter.api.Assertions.*;

class NamespacedToolRegistryTest {

    @Test
    void keepsNamespacesApartAndUsesTheCurrentOneByDefault() {
        NamespaceRegistry namespaces = new NamespaceRegistry();
        // Only /fraud is activated. Registering into the default namespace needs no activation.
        namespaces.activate("/fraud");
        NamespacedToolRegistry registry = new NamespacedToolRegistry(namespaces);

        registry.register("/fraud", adapter("classify"));
        // Outside any run block this goes to the default namespace, so "lookup" is found without a
        // namespace and not under /fraud.
        registry.register(adapter("lookup"));
        NamespaceContext.run("/fraud", () -> registry.register(adapter("score"), ToolLifecycle.INACTIVE));

        assertTrue(registry.get("/fraud", "classify").isPresent());
        assertTrue(registry.get("classify").isEmpty());
        assertTrue(registry.get("lookup").isPresent());
        assertTrue(registry.get("/fraud", "lookup").isEmpty());
        assertTrue(registry.get("/fraud", "score").isPresent());
        assertTrue(registry.getActive("/fraud", "score").isEmpty());

        List<Object> seen = new ArrayList<>();
        NamespaceContext.run("/fraud", () -> {
            seen.add(registry.get("classify").isPresent());
            // Counts 1 because "score" was registered INACTIVE, which leaves only "classify"
            // active in /fraud.
            seen.add(registry.listActive().size());
            seen.add(registry.get("lookup").isPresent());
        });
        assertEquals(List.of(true, 1, false), seen);
        // Three tools in all: "classify" and "score" in /fraud, "lookup" in the default namespace.
        assertEquals(3, registry.totalSize());
        assertEquals(2, registry.size("/fraud"));
    }

    @Test
    void refusesANamespaceThatIsNotActive() {
        NamespacedToolRegistry registry = new NamespacedToolRegistry(new NamespaceRegistry());

        assertThrows(IllegalStateException.class, () -> registry.register("/ghost", adapter("classify")));
        assertThrows(IllegalStateException.class,
                () -> NamespaceContext.run("/ghost", () -> registry.register(adapter("classify"))));
        assertTrue(registry.get("/ghost", "classify").isEmpty());
        // No registration succeeded, yet the count is 1, so the rejected /ghost attempts created
        // no namespace and one exists from construction.
        assertEquals(1, registry.namespaceCount());
    }
}
