package com.cydato.mcp.server.registry;

import com.cydato.mcp.server.protocol.McpResource;
import com.cydato.mcp.server.protocol.McpResourceContent;
import com.cydato.mcp.server.protocol.McpResourceTemplate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for MCP resources.
 *
 * <p>Resources are data sources that AI agents can discover and read.
 * Supports both static resources and templated resources (URI templates).
 */
public class ResourceRegistry {

    private static final Logger log = LoggerFactory.getLogger(ResourceRegistry.class);

    private final Map<String, McpResource> resources = new ConcurrentHashMap<>();
    /**
     * Holds both exact-URI providers and template providers under "template:" plus the URI
     * template, so the two kinds share one key space.
     */
    private final Map<String, Function<String, McpResourceContent>> providers = new ConcurrentHashMap<>();
    private final List<McpResourceTemplate> templates = new CopyOnWriteArrayList<>();
    private final Map<String, McpResourceContent> staticContent = new ConcurrentHashMap<>();

    /**
     * Registers a static resource with fixed content.
     */
    public void register(McpResource resource, McpResourceContent content) {
        // Re-registering a URI overwrites it. If it had a provider, that provider stays, but
        // read() checks static content first, so the static content wins.
        resources.put(resource.uri(), resource);
        staticContent.put(resource.uri(), content);
        log.debug("Registered static resource: {}", resource.uri());
    }

    /**
     * Registers a dynamic resource with a content provider function.
     */
    public void register(McpResource resource, Function<String, McpResourceContent> provider) {
        resources.put(resource.uri(), resource);
        providers.put(resource.uri(), provider);
        log.debug("Registered dynamic resource: {}", resource.uri());
    }

    /**
     * Registers a resource template for dynamic resource URIs.
     */
    public void registerTemplate(McpResourceTemplate template) {
        templates.add(template);
        log.debug("Registered resource template: {}", template.uriTemplate());
    }

    /**
     * Registers a resource template with a resolver function that takes the URI
     * and returns content. Uses "template:" plus the URI template as the lookup key so
     * that {@link #read(String)} can dispatch to the resolver.
     */
    public void registerTemplate(McpResourceTemplate template,
                                 Function<String, McpResourceContent> provider) {
        // The list accepts duplicates. Registration order decides which template read() tries
        // first.
        templates.add(template);
        // Register the provider keyed by the URI template so read() can look it up
        providers.put("template:" + template.uriTemplate(), provider);
        log.debug("Registered resource template with provider: {}", template.uriTemplate());
    }

    /**
     * Lists all registered resources.
     */
    public List<McpResource> listResources() {
        // Only static and dynamic resources; templates are listed separately.
        return List.copyOf(resources.values());
    }

    /**
     * Lists all resource templates.
     */
    public List<McpResourceTemplate> listTemplates() {
        return List.copyOf(templates);
    }

    /**
     * Reads the content of a resource by URI.
     */
    public Optional<McpResourceContent> read(String uri) {
        // Check static content first
        var content = staticContent.get(uri);
        // Lookup order is static content, then an exact-URI provider, then templates. The first
        // hit ends the search.
        if (content != null) {
            return Optional.of(content);
        }

        // Check dynamic providers (exact URI match)
        var provider = providers.get(uri);
        if (provider != null) {
            try {
                // A null from the provider gives empty. An exception is logged and also gives
                // empty, without falling through to templates.
                return Optional.ofNullable(provider.apply(uri));
            } catch (Exception e) {
                log.error("Resource provider failed for URI '{}': {}", uri, e.getMessage());
                return Optional.empty();
            }
        }

        // Check templates - match URI against the whole template pattern
        for (McpResourceTemplate template : templates) {
            // The first matching template that has a provider answers. Matching templates without
            // a provider are skipped.
            if (matchesTemplate(uri, template.uriTemplate())) {
                // Template provider keyed by "template:" + uriTemplate
                var tProvider = providers.get("template:" + template.uriTemplate());
                if (tProvider != null) {
                    try {
                        return Optional.ofNullable(tProvider.apply(uri));
                    } catch (Exception e) {
                        log.error("Template provider failed for URI '{}': {}", uri, e.getMessage());
                        return Optional.empty();
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Checks if a resource exists.
     */
    public boolean exists(String uri) {
        // Only checks registered resources. A URI served only by a template reports false even
        // when read() returns content.
        return resources.containsKey(uri);
    }

    /**
     * Removes a resource.
     */
    public void unregister(String uri) {
        // Only exact-URI entries are removed. Templates and their "template:" providers are left
        // in place.
        resources.remove(uri);
        staticContent.remove(uri);
        providers.remove(uri);
        log.debug("Unregistered resource: {}", uri);
    }

    public int size() {
        return resources.size();
    }

    /**
     * Simple URI template matching - checks if a URI fits the whole template, each {variable}
     * standing for one path segment. For example, template "streamflow://graph/{graphId}/nodes"
     * matches "streamflow://graph/g1/nodes" but not "streamflow://graph/g1".
     */
    private boolean matchesTemplate(String uri, String uriTemplate) {
        String regex = Arrays.stream(uriTemplate.split("\\{[^}]*}", -1))
                .map(Pattern::quote)
                .collect(Collectors.joining("[^/]+"));
        return uri.matches(regex);
    }
}
