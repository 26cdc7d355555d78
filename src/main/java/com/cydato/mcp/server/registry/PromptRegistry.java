package com.cydato.mcp.server.registry;

import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.protocol.McpPromptMessage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for MCP prompt templates.
 *
 * <p>Prompt templates allow AI clients to discover and execute
 * pre-defined prompt patterns with structured arguments.
 */
public class PromptRegistry {

    private static final Logger log = LoggerFactory.getLogger(PromptRegistry.class);

    private final Map<String, McpPrompt> prompts = new ConcurrentHashMap<>();
    private final Map<String, Function<Map<String, String>, List<McpPromptMessage>>> resolvers =
            new ConcurrentHashMap<>();

    /**
     * Registers a prompt template with a resolver function.
     *
     * @param prompt   The prompt definition
     * @param resolver Function that takes arguments and returns prompt messages
     */
    public void register(McpPrompt prompt,
                         Function<Map<String, String>, List<McpPromptMessage>> resolver) {
        // Both maps are keyed by prompt.name(), so registering an existing name replaces both the
        // definition and its resolver. The two puts are separate steps, so a concurrent reader can
        // briefly see one map updated without the other.
        prompts.put(prompt.name(), prompt);
        resolvers.put(prompt.name(), resolver);
        log.debug("Registered prompt: {}", prompt.name());
    }

    /**
     * Lists all registered prompt templates.
     */
    public List<McpPrompt> listPrompts() {
        // Immutable snapshot in the map's iteration order, not registration order. Later changes
        // do not affect it.
        return List.copyOf(prompts.values());
    }

    /**
     * Gets a prompt definition by name.
     */
    public Optional<McpPrompt> get(String name) {
        return Optional.ofNullable(prompts.get(name));
    }

    /**
     * Resolves a prompt template with the given arguments.
     */
    public Optional<List<McpPromptMessage>> resolve(String name, Map<String, String> arguments) {
        var resolver = resolvers.get(name);
        if (resolver == null) {
            return Optional.empty();
        }
        try {
            // Null arguments become an empty map, so resolvers never receive null. A throwing
            // resolver is logged and yields empty, the same result as an unknown name.
            return Optional.of(resolver.apply(arguments != null ? arguments : Map.of()));
        } catch (Exception e) {
            log.error("Prompt resolver failed for '{}': {}", name, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Removes a prompt template.
     */
    public void unregister(String name) {
        prompts.remove(name);
        resolvers.remove(name);
        log.debug("Unregistered prompt: {}", name);
    }

    public int size() {
        // Counts prompt definitions only.
        return prompts.size();
    }
}
