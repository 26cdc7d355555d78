/*
 * Exposes a graph engine's data over MCP by registering resources, URI templates, prompts and
 * roots, each backed by a GraphDataProvider. Nothing is registered until initialize runs; after
 * that, each resource read or prompt request calls the provider again, so results reflect the
 * provider's current data rather than a snapshot taken at startup. Handlers take the graph and
 * execution IDs apart from the requested URI with plain string operations, not the template
 * placeholders. Every provider result goes through toJson, which turns serialization errors into a
 * JSON error object instead of throwing.
 */
package com.cydato.mcp.server.integration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.server.handler.RootsListHandler;
import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.protocol.McpPromptArgument;
import com.cydato.mcp.server.protocol.McpPromptMessage;
import com.cydato.mcp.server.protocol.McpResource;
import com.cydato.mcp.server.protocol.McpResourceContent;
import com.cydato.mcp.server.protocol.McpResourceTemplate;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge connecting the MCP server to the StreamFlow graph engine.
 *
 * <p>Registers resources, resource templates, prompts, and roots whose
 * content is obtained from a {@link GraphDataProvider} (graph listings,
 * metadata, nodes, metrics, and execution state).
 */
public class GraphEngineBridge {

    private static final Logger log = LoggerFactory.getLogger(GraphEngineBridge.class);
    /**
     * A single shared mapper serves every handler; Jackson mappers can be used from many threads
     * once configured, and this one is never reconfigured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final ResourceRegistry resourceRegistry;
    private final PromptRegistry promptRegistry;
    private final RootsListHandler rootsHandler;
    private final NotificationManager notifications;
    private final GraphDataProvider graphDataProvider;

    /**
     * Only stores the collaborators without null checks; a null registry or provider fails later,
     * inside initialize or inside a handler.
     */
    public GraphEngineBridge(ResourceRegistry resourceRegistry,
                             PromptRegistry promptRegistry,
                             RootsListHandler rootsHandler,
                             NotificationManager notifications,
                             GraphDataProvider graphDataProvider) {
        this.resourceRegistry = resourceRegistry;
        this.promptRegistry = promptRegistry;
        this.rootsHandler = rootsHandler;
        this.notifications = notifications;
        this.graphDataProvider = graphDataProvider;
    }

    /**
     * Initializes all resources, prompts, and roots for the StreamFlow domain.
     */
    public void initialize() {
        // Resources must be registered before templates and prompts only by convention here; no
        // step depends on another, but the log line below assumes all four completed without
        // throwing.
        registerResources();
        registerResourceTemplates();
        registerPrompts();
        registerRoots();
        log.info("Graph engine bridge initialized — resources, prompts, and roots registered");
    }

    private void registerResources() {
        // Graph topology listing
        resourceRegistry.register(
                new McpResource("streamflow://graphs",
                        "StreamFlow Graphs",
                        "List of all registered StreamFlow graphs with metadata",
                        "application/json"),
                uri -> {
                    // The list query has no graph or extra argument, so both are null; a provider
                    // must accept nulls for this query type.
                    var data = graphDataProvider.query("list", null, null);
                    return McpResourceContent.text(uri, "application/json", toJson(data));
                }
        );
    }

    private void registerResourceTemplates() {
        // Graph metadata by ID
        resourceRegistry.registerTemplate(
                new McpResourceTemplate("streamflow://graph/{graphId}",
                        "Graph Metadata",
                        "Detailed metadata for a specific StreamFlow graph including topology",
                        "application/json"),
                uri -> {
                    String graphId = extractGraphId(uri);
                    var data = graphDataProvider.query("metadata", graphId, null);
                    return McpResourceContent.text(uri, "application/json", toJson(data));
                }
        );

        // Graph nodes
        resourceRegistry.registerTemplate(
                new McpResourceTemplate("streamflow://graph/{graphId}/nodes",
                        "Graph Nodes",
                        "All nodes in a StreamFlow graph with their types, handlers, and connections",
                        "application/json"),
                uri -> {
                    String graphId = extractBetween(uri, "streamflow://graph/", "/nodes");
                    var data = graphDataProvider.query("nodes", graphId, null);
                    return McpResourceContent.text(uri, "application/json", toJson(data));
                }
        );

        // Graph metrics
        resourceRegistry.registerTemplate(
                new McpResourceTemplate("streamflow://graph/{graphId}/metrics",
                        "Graph Metrics",
                        "Execution performance metrics for a StreamFlow graph (throughput, latency, P50/P95/P99)",
                        "application/json"),
                uri -> {
                    String graphId = extractBetween(uri, "streamflow://graph/", "/metrics");
                    var data = graphDataProvider.query("metrics", graphId, null);
                    return McpResourceContent.text(uri, "application/json", toJson(data));
                }
        );

        // Graph execution state
        resourceRegistry.registerTemplate(
                new McpResourceTemplate("streamflow://graph/{graphId}/state/{executionId}",
                        "Execution State",
                        "State snapshot for a specific graph execution",
                        "application/json"),
                uri -> {
                    // Parse graphId and executionId from URI
                    String afterPrefix = uri.replace("streamflow://graph/", "");
                    String[] parts = afterPrefix.split("/state/");
                    // The length check matters when the remainder is exactly "/state/": split
                    // drops trailing empty strings and returns an empty array, so both IDs become
                    // "unknown".
                    String graphId = parts.length > 0 ? parts[0] : "unknown";
                    String execId = parts.length > 1 ? parts[1] : "unknown";
                    var data = graphDataProvider.query("state", graphId, execId);
                    return McpResourceContent.text(uri, "application/json", toJson(data));
                }
        );
    }

    /**
     * Argument "required" flags are only declared to clients; these handlers do not enforce them
     * and substitute defaults for missing values instead.
     */
    private void registerPrompts() {
        // Analyze graph prompt
        promptRegistry.register(
                new McpPrompt("analyze-graph",
                        "Analyze a StreamFlow graph's topology and suggest optimizations",
                        List.of(
                                new McpPromptArgument("graphId", "ID of the graph to analyze", true),
                                new McpPromptArgument("focus", "Focus area: performance, correctness, resilience", false)
                        )),
                args -> {
                    // A missing graphId becomes the literal "unknown", which is still passed to
                    // the provider as the graph to query.
                    String graphId = args.getOrDefault("graphId", "unknown");
                    String focus = args.getOrDefault("focus", "performance");
                    var graphData = graphDataProvider.query("metadata", graphId, null);
                    // Two separate provider calls, so metadata and metrics can come from slightly
                    // different moments if the engine changes between them.
                    var metricsData = graphDataProvider.query("metrics", graphId, null);
                    return List.of(
                            McpPromptMessage.text("user",
                                    "Analyze the following StreamFlow graph with focus on " + focus + ":\n\n"
                                            + "Graph topology:\n" + toJson(graphData) + "\n\n"
                                            + "Performance metrics:\n" + toJson(metricsData) + "\n\n"
                                            + "Provide specific, actionable recommendations.")
                    );
                }
        );

        // Debug node prompt
        promptRegistry.register(
                new McpPrompt("debug-node",
                        "Debug a specific node in a StreamFlow graph",
                        List.of(
                                new McpPromptArgument("graphId", "ID of the graph", true),
                                new McpPromptArgument("nodeId", "ID of the node to debug", true)
                        )),
                args -> {
                    String graphId = args.getOrDefault("graphId", "unknown");
                    String nodeId = args.getOrDefault("nodeId", "unknown");
                    // Only the graph's full node listing is fetched; nodeId is used just in the
                    // prompt text, so the model must locate the node itself.
                    var nodesData = graphDataProvider.query("nodes", graphId, null);
                    return List.of(
                            McpPromptMessage.text("user",
                                    "Debug the node '" + nodeId + "' in graph '" + graphId + "'.\n\n"
                                            + "Node data:\n" + toJson(nodesData) + "\n\n"
                                            + "Identify: execution failures, latency bottlenecks, state transformation issues.")
                    );
                }
        );

        // Optimize pipeline prompt
        promptRegistry.register(
                new McpPrompt("optimize-pipeline",
                        "Suggest optimizations for a StreamFlow pipeline",
                        List.of(
                                new McpPromptArgument("graphId", "ID of the graph to optimize", true)
                        )),
                args -> {
                    String graphId = args.getOrDefault("graphId", "unknown");
                    var graphData = graphDataProvider.query("metadata", graphId, null);
                    // Same metadata-then-metrics pair as analyze-graph, but the prompt text names
                    // the graph and lists optimization angles instead of a focus area.
                    var metricsData = graphDataProvider.query("metrics", graphId, null);
                    return List.of(
                            McpPromptMessage.text("user",
                                    "Optimize the StreamFlow pipeline '" + graphId + "'.\n\n"
                                            + "Current topology:\n" + toJson(graphData) + "\n\n"
                                            + "Performance metrics:\n" + toJson(metricsData) + "\n\n"
                                            + "Consider: parallelization opportunities, unnecessary sequential steps, "
                                            + "node consolidation, caching strategies, and async execution.")
                    );
                }
        );
    }

    private void registerRoots() {
        rootsHandler.addRoot("streamflow://graphs", "StreamFlow Graphs");
        rootsHandler.addRoot("streamflow://tools", "StreamFlow Tools");
        rootsHandler.addRoot("streamflow://metrics", "StreamFlow Metrics");
    }

    private String extractGraphId(String uri) {
        // String.replace removes every occurrence of the prefix, not only a leading one.
        String remainder = uri.replace("streamflow://graph/", "");
        int slash = remainder.indexOf('/');
        return slash > 0 ? remainder.substring(0, slash) : remainder;
    }

    private String extractBetween(String uri, String prefix, String suffix) {
        String remainder = uri.replace(prefix, "");
        int idx = remainder.indexOf(suffix);
        return idx > 0 ? remainder.substring(0, idx) : remainder;
    }

    private String toJson(Object data) {
        try {
            // Pretty printing keeps the output readable when it is embedded in prompt text; a null
            // map serializes as "null".
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
        } catch (Exception e) {
            // This never throws. A serialization failure becomes a JSON error object, so a
            // resource read or prompt still returns content.
            return mapper.createObjectNode().put("error", "serialization failed: " + e.getMessage()).toString();
        }
    }

    /**
     * Functional interface for providing live graph data.
     */
    @FunctionalInterface
    public interface GraphDataProvider {
        /**
         * @param queryType the type of query (list, metadata, nodes, metrics, state)
         * @param graphId   the graph identifier (null for list queries)
         * @param extra     additional query parameter (e.g., executionId)
         * @return data to serialize as JSON
         */
        Map<String, Object> query(String queryType, String graphId, String extra);
    }

    /**
     * Creates a stub data provider that returns placeholder data.
     */
    public static GraphDataProvider stubProvider() {
        // The stub echoes its inputs so a client can see which query and IDs reached the provider
        // before a live engine is connected.
        return (queryType, graphId, extra) -> {
            // LinkedHashMap keeps keys in insertion order in the JSON and, unlike Map.of, accepts
            // the null graphId and extra values that list and non-state queries pass.
            var data = new LinkedHashMap<String, Object>();
            data.put("queryType", queryType);
            data.put("graphId", graphId);
            data.put("extra", extra);
            data.put("message", "Connect a GraphRunner instance for live data");
            return data;
        };
    }
}
