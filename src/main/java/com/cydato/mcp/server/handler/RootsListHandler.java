package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code roots/list} requests.
 *
 * <p>Returns the directories or URIs that have been registered as "roots" —
 * these define the client's filesystem or project boundaries.</p>
 *
 * <h3>What it does:</h3>
 * <ul>
 *   <li>Stores a list of root URIs with optional names</li>
 *   <li>Returns them when a {@code roots/list} request arrives</li>
 *   <li>Supports adding/removing roots dynamically</li>
 * </ul>
 */
public class RootsListHandler {

    private static final Logger log = LoggerFactory.getLogger(RootsListHandler.class);

    /** Registered roots — URIs like "file:///path/to/project" */
    private final List<Root> roots = new CopyOnWriteArrayList<>();

    /**
     * Adds a root that the client has exposed.
     *
     * @param uri  the root URI
     * @param name a human-readable name for the root
     */
    public void addRoot(String uri, String name) {
        // Duplicates are kept. Adding the same URI twice lists it twice.
        roots.add(new Root(uri, name));
        log.debug("Added root: {} ({})", name, uri);
    }

    /**
     * Removes a root by URI.
     *
     * @param uri the root URI to remove
     */
    public void removeRoot(String uri) {
        // Removes every entry with this URI. An unknown URI does nothing and logs nothing.
        roots.removeIf(r -> r.uri.equals(uri));
    }

    /**
     * Handles a {@code roots/list} request and returns all registered roots.
     *
     * @param request the JSON-RPC request
     * @return a response containing a {@code roots} array
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        // The list stream walks a snapshot, so a concurrent addRoot or removeRoot neither throws
        // nor shows up partway through one reply.
        List<Map<String, Object>> rootsList = roots.stream()
                .map(r -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("uri", r.uri);
                    // A null name is left out of the JSON instead of being sent as null.
                    if (r.name != null) {
                        map.put("name", r.name);
                    }
                    return map;
                })
                .toList();

        log.debug("roots/list returning {} root(s)", rootsList.size());
        return JsonRpcMessage.response(request.getId(), Map.of("roots", rootsList));
    }

    /**
     * Returns all current roots.
     *
     * @return an immutable copy of the registered roots
     */
    public List<Root> getRoots() {
        // The copy is a snapshot: later adds and removes do not affect it, and callers cannot
        // modify it.
        return List.copyOf(roots);
    }

    /** A single root exposed by the client */
    public record Root(String uri, String name) {}
}
