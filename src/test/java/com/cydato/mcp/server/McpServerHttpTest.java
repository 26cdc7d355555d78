/*
 * Starts the server built by McpServerMain over a StreamableHttpTransport and drives it with
 * java.net.http. JSON-RPC requests are POSTed to /mcp and answered with JSON, a notification is
 * acknowledged with 202, and a GET opens a text/event-stream on which server-side changes arrive.
 * The test creates the transport itself and passes it in so it can read the bound port after
 * start. server.stop sits in the finally block so it runs whatever the assertions do.
 */
package com.cydato.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.mcp.config.McpConfigLoader;
import com.cydato.mcp.connector.DatabaseConnector;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.transport.StreamableHttpTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server as the start builds it, over Streamable HTTP on a free local port.
 */
class McpServerHttpTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void answersPostsAndStreamsNotifications(@TempDir Path dir) throws Exception {
        // Port 0 asks the system for any free port, and the catch-all policy lets the database
        // tool run for any graph.
        Path config = dir.resolve("config.yaml");
        Files.writeString(config, """
                server: { transport: http, port: 0 }
                tools:
                  - name: orders_db.query
                    type: database
                    adapter-config: { jdbc-url: "jdbc:mem:orders" }
                policies:
                  - graph-pattern: "*"
                    allowed-tool-patterns: ["*"]
                """);
        StreamableHttpTransport transport = new StreamableHttpTransport(0);
        McpServer server = McpServerMain.create(McpConfigLoader.loadFromFile(config), transport);
        server.start();
        HttpClient client = HttpClient.newHttpClient();
        URI endpoint = URI.create("http://localhost:" + transport.getPort() + "/mcp");
        try {
            JsonNode init = post(client, endpoint, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}");
            assertEquals("streamflow-mcp", init.at("/result/serverInfo/name").asText());
            JsonNode count = post(client, endpoint, """
                    {"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"orders_db.query",
                     "arguments":{"operation":"count","table":"orders"}}}""");
            assertEquals("0", count.at("/result/content/0/text").asText());
            // A message with no id gets 202 Accepted rather than a JSON reply, which is why it
            // does not go through post.
            HttpResponse<String> accepted = client.send(HttpRequest.newBuilder(endpoint)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(202, accepted.statusCode());

            // The body is taken as an InputStream because the event stream stays open; a string
            // handler would wait for it to end.
            HttpResponse<InputStream> stream = client.send(HttpRequest.newBuilder(endpoint).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            assertEquals("text/event-stream", stream.headers().firstValue("Content-Type").orElse(""));
            // Registering a tool while the stream is open is what makes the server push
            // notifications/tools/list_changed onto it.
            server.registerTool(new ToolAdapter(new DatabaseConnector("audit_db.query", "audit", null),
                    new ToolDescriptor("audit_db.query", "1.0.0", "audit", null)));
            try (var events = new BufferedReader(new InputStreamReader(stream.body(), StandardCharsets.UTF_8))) {
                // readLine blocks until the first event arrives, and the event's JSON follows the
                // data: prefix.
                String line = events.readLine();
                assertTrue(line.startsWith("data: "), line);
                assertEquals("notifications/tools/list_changed",
                        JSON.readTree(line.substring("data: ".length())).get("method").asText());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Used only for messages with an id, which must come back as 200 with a JSON body.
     */
    private static JsonNode post(HttpClient client, URI endpoint, String body) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(endpoint)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
        return JSON.readTree(response.body());
    }
}
