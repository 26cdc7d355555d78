/*
 * Moves tools through VersionedToolRegistry lifecycle calls and checks that getActive and
 * listActive return only active registrations, while get and listAll return every lifecycle. Also
 * holds the static adapter helper that NamespacedToolRegistryTest imports.
 */
package com.cydato.mcp.registry;

import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class VersionedToolRegistryTest {

    /**
     * Package-private so the namespaced test can reuse it. Each adapter has version 1.0.0, an
     * object schema, and an execute that succeeds with no content and a null duration.
     */
    static McpToolAdapter adapter(String name) {
        ToolDescriptor descriptor = new ToolDescriptor(name, "1.0.0", name + " tool", Map.of("type", "object"));
        return new McpToolAdapter() {
            @Override public ToolDescriptor descriptor() { return descriptor; }
            @Override public ToolCallResponse execute(ToolCallRequest request) {
                return ToolCallResponse.success(request.callId(), name, List.of(), null);
            }
        };
    }

    private static List<String> names(Collection<ToolRegistration> regs) {
        // Sorted so that assertions do not depend on the order the registry returns.
        return regs.stream().map(r -> r.descriptor().name()).sorted().toList();
    }

    @Test
    void lifecycleMovesDecideWhatGetActiveAndListActiveReturn() {
        VersionedToolRegistry registry = new VersionedToolRegistry();
        registry.register(adapter("alpha"));
        registry.register(adapter("beta"));
        registry.register(adapter("gamma"));
        // "delta" starts INACTIVE. The others take the default lifecycle, which counts as active,
        // as "gamma" in listActive shows.
        registry.register(adapter("delta"), ToolLifecycle.INACTIVE);

        registry.deprecate("alpha");
        registry.retire("beta");
        // Deprecated "alpha", retired "beta" and inactive "delta" all drop out of the active list,
        // yet listAll still has all four.
        assertEquals(List.of("gamma"), names(registry.listActive()));
        assertEquals(List.of("alpha", "beta", "delta", "gamma"), names(registry.listAll()));
        assertEquals(Optional.empty(), registry.getActive("alpha"));
        assertEquals(ToolLifecycle.DEPRECATED, registry.get("alpha").orElseThrow().lifecycle());
        assertEquals(ToolLifecycle.RETIRED, registry.get("beta").orElseThrow().lifecycle());

        ToolRegistration before = registry.get("delta").orElseThrow();
        registry.activate("delta");
        ToolRegistration after = registry.getActive("delta").orElseThrow();
        // Activation keeps registeredAt. updatedAt may equal the earlier value within clock
        // resolution, so the check is only that it did not move back.
        assertEquals(before.registeredAt(), after.registeredAt());
        assertFalse(after.updatedAt().isBefore(before.updatedAt()));
        assertEquals(List.of("delta", "gamma"), names(registry.listActive()));

        // Re-registering replaces the entry with the given lifecycle; moves on unknown tools are ignored.
        registry.register(adapter("beta"));
        // Registering again brings back "beta", which had been retired, as active.
        assertTrue(registry.getActive("beta").isPresent());
        registry.retire("nosuch");
        registry.unregister("gamma");
        // Four registered, "beta" replaced rather than duplicated, "gamma" removed. Retiring
        // "nosuch" added nothing.
        assertEquals(3, registry.size());
        assertEquals(Optional.empty(), registry.get("nosuch"));
    }
}
