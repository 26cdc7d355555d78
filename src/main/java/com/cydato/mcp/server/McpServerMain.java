/*
 * Starts the server from the one command-line argument: it loads the YAML file, resolves its
 * secrets, picks a transport, builds the server and blocks until the transport ends. create does
 * the wiring. It builds one ToolAdapter per configured tool, with createTool choosing the
 * connector from the tool's type. It lets the graph engine bridge fill the resource, prompt and
 * roots registries before the builder receives them, and the builder then takes the rest of the
 * config.
 */
package com.cydato.mcp.server;

import com.cydato.mcp.config.McpConfigLoader;
import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.connector.DatabaseConnector;
import com.cydato.mcp.connector.RestApiConnector;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.handler.RootsListHandler;
import com.cydato.mcp.server.integration.GraphEngineBridge;
import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;
import com.cydato.mcp.server.transport.McpTransport;
import com.cydato.mcp.server.transport.StdioTransport;
import com.cydato.mcp.server.transport.StreamableHttpTransport;
import com.cydato.mcp.tool.Tool;

import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the MCP server from a YAML config: {@code java -jar streamflow-mcp.jar config.yaml}.
 *
 * <p>Over stdio the server runs until stdin closes; over HTTP until the process is stopped.
 */
public final class McpServerMain {

    private McpServerMain() {}

    public static void main(String[] args) throws InterruptedException {
        // Any other number of arguments prints the usage line and exits with status 2 before the
        // file is read.
        if (args.length != 1) {
            System.err.println("Usage: java -jar streamflow-mcp.jar <config.yaml>");
            System.exit(2);
        }
        // Secrets are resolved before any setting is read, so the transport, tools and policies
        // all see the resolved values.
        McpServerConfig config = McpConfigLoader.resolveSecrets(
                McpConfigLoader.loadFromFile(Path.of(args[0])));

        McpTransport transport = "http".equalsIgnoreCase(config.getServer().getTransport())
                ? new StreamableHttpTransport(config.getServer().getPort())
                : new StdioTransport();
        McpServer server = create(config, transport);
        // The hook calls stop when the JVM shuts down. On the HTTP path this is the only call to
        // stop.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();

        // On stdio, the server is stopped directly once awaitStop returns.
        if (transport instanceof StdioTransport stdio) {
            stdio.awaitStop();
            server.stop();
        } else {
            // A thread joining itself waits forever, which keeps main alive until the process is
            // stopped.
            Thread.currentThread().join();
        }
    }

    /**
     * Builds the server for a loaded config: one adapter per configured tool, the graph engine's
     * resources, prompts and roots, and the configured policies.
     */
    public static McpServer create(McpServerConfig config, McpTransport transport) {
        VersionedToolRegistry registry = new VersionedToolRegistry();
        // A bad tool entry throws from createTool here, so startup fails before any transport is
        // started.
        for (McpServerConfig.ToolConfig tool : config.getTools()) {
            registry.register(new ToolAdapter(createTool(tool), new ToolDescriptor(
                    tool.getName(), tool.getVersion(), tool.getDescription(), tool.getInputSchema())));
        }

        ResourceRegistry resources = new ResourceRegistry();
        PromptRegistry prompts = new PromptRegistry();
        RootsListHandler roots = new RootsListHandler();
        NotificationManager notifications = new NotificationManager();
        // The graph engine is a separate program; its stub provider stands in for it here.
        new GraphEngineBridge(resources, prompts, roots, notifications,
                GraphEngineBridge.stubProvider()).initialize();

        return McpServer.builder()
                .registry(registry)
                .resourceRegistry(resources)
                .promptRegistry(prompts)
                .rootsHandler(roots)
                .notifications(notifications)
                .transport(transport)
                .fromConfig(config)
                .build();
    }

    @SuppressWarnings("unchecked")
    private static Tool createTool(McpServerConfig.ToolConfig tool) {
        Map<String, Object> adapterConfig = tool.getAdapterConfig();
        // String.valueOf turns a missing type into "null", so it reaches the default branch and
        // its message rather than a NullPointerException from switching on null.
        return switch (String.valueOf(tool.getType())) {
            // headers falls back to an empty map when absent. The cast to Map<String, String> is
            // unchecked, so its entries are not verified at this point.
            case "rest" -> new RestApiConnector(tool.getName(), tool.getDescription(),
                    (String) adapterConfig.get("base-url"),
                    (Map<String, String>) adapterConfig.getOrDefault("headers", Map.of()));
            case "database" -> new DatabaseConnector(tool.getName(), tool.getDescription(),
                    (String) adapterConfig.get("jdbc-url"));
            default -> throw new IllegalArgumentException("Unknown tool type '" + tool.getType()
                    + "' for tool '" + tool.getName() + "'. Supported: rest, database");
        };
    }
}
