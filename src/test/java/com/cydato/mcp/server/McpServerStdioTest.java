/*
 * Starts the server built by McpServerMain from a written YAML config and talks to it over a
 * StdioTransport on in-memory pipes, one JSON-RPC message per line. The tests cover initialize,
 * tools, resources, prompts, logging, sampling and the error codes. A local HttpServer is the
 * backend of the rest tool, and its port is written into the config. Each test writes through in,
 * reads replies through out and checks that each reply carries its request's id, so an unexpected
 * notification on the stream shows up as a wrong reply. One test swaps in a server built directly
 * from a registry through restart.
 */
package com.cydato.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.mcp.config.McpConfigLoader;
import com.cydato.mcp.policy.BackendUnavailableException;
import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.sdk.model.ToolLifecycle;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.server.transport.StdioTransport;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server as the start builds it, spoken to over stdio on piped streams.
 */
class McpServerStdioTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path dir;

    private HttpServer catalog;
    private McpServer server;
    /**
     * The test's side of the pipes: in feeds the server's input and out reads its output, and
     * every call to pipe replaces both.
     */
    private PrintStream in;
    private BufferedReader out;

    @BeforeEach
    void start() throws Exception {
        // The rest tool's backend: echoes the path and the configured header.
        catalog = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes the request path and the X-Api-Key header, so a tool call can show that both the
        // path argument and the configured header reached the backend.
        catalog.createContext("/", ex -> {
            byte[] body = ("path=" + ex.getRequestURI().getPath() + " key="
                    + ex.getRequestHeaders().getFirst("X-Api-Key")).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        catalog.start();

        Path config = dir.resolve("config.yaml");
        // The placeholder gets the backend's bound port. RBAC gives principal analyst the role
        // reader, which holds tool:execute, and the policy lets both tool prefixes run for any
        // graph.
        Files.writeString(config, """
                server: { name: test-mcp, version: 2.0.0 }
                tools:
                  - name: orders_db.query
                    type: database
                    description: order table
                    input-schema: { type: object }
                    adapter-config: { jdbc-url: "jdbc:mem:orders" }
                  - name: catalog_api.get
                    type: rest
                    description: catalog
                    adapter-config:
                      base-url: "http://localhost:%d"
                      headers: { X-Api-Key: k-123 }
                policies:
                  - graph-pattern: "*"
                    allowed-tool-patterns: ["orders_db.*", "catalog_api.*"]
                rbac:
                  enabled: true
                  principals: { analyst: [reader] }
                  roles: { reader: ["tool:execute"] }
                  default-permission: "tool:execute"
                """.formatted(catalog.getAddress().getPort()));

        server = McpServerMain.create(McpConfigLoader.resolveSecrets(
                McpConfigLoader.loadFromFile(config)), pipe());
        server.start();
    }

    /** A stdio transport on piped streams, written through {@code in} and read through {@code out}. */
    private StdioTransport pipe() throws Exception {
        // The pipes are crossed: the server reads what in writes and writes what out reads. in is
        // created with autoflush, so each println is pushed through as soon as it is written.
        PipedOutputStream toServer = new PipedOutputStream();
        // 1 << 16 gives a 65536-byte pipe buffer, so a writer blocks only once that many unread
        // bytes are waiting.
        PipedInputStream fromServer = new PipedInputStream(1 << 16);
        in = new PrintStream(toServer, true, StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(fromServer, StandardCharsets.UTF_8));
        return new StdioTransport(new PipedInputStream(toServer, 1 << 16), new PipedOutputStream(fromServer));
    }

    @AfterEach
    void stop() {
        // The server is stopped before its rest backend.
        server.stop();
        catalog.stop(0);
    }

    /**
     * Reads exactly the next line, so a notification still waiting on the stream would be taken as
     * this reply.
     */
    private JsonNode send(String line) throws Exception {
        in.println(line);
        return JSON.readTree(out.readLine());
    }

    /**
     * Also checks that the reply carries jsonrpc 2.0 and echoes the request's id.
     */
    private JsonNode request(int id, String method, String params) throws Exception {
        JsonNode reply = send("{\"jsonrpc\":\"2.0\",\"id\":%d,\"method\":\"%s\",\"params\":%s}"
                .formatted(id, method, params));
        assertEquals("2.0", reply.get("jsonrpc").asText());
        assertEquals(id, reply.get("id").asInt());
        return reply;
    }

    /**
     * Every call acts as principal analyst, whom the RBAC config allows to execute tools.
     */
    private JsonNode call(int id, String tool, String arguments) throws Exception {
        return request(id, "tools/call", "{\"name\":\"%s\",\"arguments\":%s,\"_meta\":{\"principalId\":\"analyst\"}}"
                .formatted(tool, arguments));
    }

    @Test
    void initializesAndListsTools() throws Exception {
        JsonNode init = request(1, "initialize", "{\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}").get("result");
        assertEquals("2025-03-26", init.get("protocolVersion").asText());
        assertEquals("test-mcp", init.at("/serverInfo/name").asText());
        for (String capability : new String[] {"tools", "resources", "prompts", "logging"}) {
            assertTrue(init.get("capabilities").has(capability), capability);
        }
        // A notification gets no reply: the next line read answers the ping.
        in.println("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        assertTrue(request(2, "ping", "{}").get("result").isEmpty());

        // Two tools are configured, and orders_db.query carries the input-schema from its config
        // as inputSchema.
        JsonNode tools = request(3, "tools/list", "{}").at("/result/tools");
        assertEquals(2, tools.size());
        for (JsonNode tool : tools) {
            if (tool.get("name").asText().equals("orders_db.query")) {
                assertEquals("object", tool.at("/inputSchema/type").asText());
            }
        }
    }

    @Test
    void callsDatabaseAndRestToolsAndReportsErrors() throws Exception {
        // An insert answers with a JSON content block whose inserted field is true.
        assertTrue(call(1, "orders_db.query", "{\"operation\":\"insert\",\"table\":\"orders\",\"data\":{\"id\":1,\"status\":\"open\"}}")
                .at("/result/content/0/json/inserted").asBoolean());
        call(2, "orders_db.query", "{\"operation\":\"insert\",\"table\":\"orders\",\"data\":{\"id\":2,\"status\":\"closed\"}}");
        // Without an operation the call filters rows: of the two rows inserted, only the open one
        // matches, and it is rendered as map text.
        assertEquals("[{id=1, status=open}]", call(3, "orders_db.query",
                "{\"table\":\"orders\",\"filters\":{\"status\":\"open\"}}").at("/result/content/0/text").asText());
        assertEquals("2", call(4, "orders_db.query", "{\"operation\":\"count\",\"table\":\"orders\"}")
                .at("/result/content/0/text").asText());
        // The path argument is appended to the configured base-url and the configured header is
        // sent, as the backend's echo shows.
        assertEquals("path=/items/7 key=k-123", call(5, "catalog_api.get", "{\"path\":\"/items/7\"}")
                .at("/result/content/0/text").asText());

        assertEquals(-32001, call(6, "no_such_tool", "{}").at("/error/code").asInt());
        // Principal mallory is not among the RBAC principals, so the call is refused with -32010
        // and POLICY_DENIED in the error data.
        JsonNode denied = request(7, "tools/call", "{\"name\":\"orders_db.query\",\"_meta\":{\"principalId\":\"mallory\"}}");
        assertEquals(-32010, denied.at("/error/code").asInt());
        assertEquals("POLICY_DENIED", denied.at("/error/data/errorCode").asText());
        // A call without a tool name is rejected as invalid params.
        assertEquals(-32602, request(8, "tools/call", "{\"arguments\":{}}").at("/error/code").asInt());

        // orders_db.query succeeded four times (ids 1 to 4) and was denied once (id 7); the
        // unknown tool and the nameless call are not counted against it. Six audit entries are
        // expected from the eight tools/call requests.
        var metrics = server.getMetrics().getSnapshot("orders_db.query");
        assertEquals(4, metrics.successCalls());
        assertEquals(1, metrics.deniedCalls());
        assertEquals(6, server.getAuditLog().size());
    }

    @Test
    void servesResourcesPromptsAndTheOtherMethods() throws Exception {
        assertEquals("streamflow://graphs", request(1, "resources/list", "{}").at("/result/resources/0/uri").asText());
        // Resource contents are JSON text, so they are parsed a second time to check the query
        // type.
        JsonNode graphs = JSON.readTree(request(2, "resources/read", "{\"uri\":\"streamflow://graphs\"}")
                .at("/result/contents/0/text").asText());
        assertEquals("list", graphs.get("queryType").asText());
        JsonNode graph = JSON.readTree(request(3, "resources/read", "{\"uri\":\"streamflow://graph/g1\"}")
                .at("/result/contents/0/text").asText());
        assertEquals("metadata", graph.get("queryType").asText());
        assertEquals("g1", graph.get("graphId").asText());
        assertEquals(4, request(4, "resources/templates/list", "{}").at("/result/resourceTemplates").size());
        assertTrue(request(5, "resources/subscribe", "{\"uri\":\"streamflow://graphs\"}").has("result"));
        assertTrue(request(6, "resources/unsubscribe", "{\"uri\":\"streamflow://graphs\"}").has("result"));

        assertEquals(3, request(7, "prompts/list", "{}").at("/result/prompts").size());
        // The prompt embeds its arguments as indented JSON, hence the spaces around the colon.
        assertTrue(request(8, "prompts/get", "{\"name\":\"analyze-graph\",\"arguments\":{\"graphId\":\"g1\"}}")
                .at("/result/messages/0/content/text").asText().contains("\"graphId\" : \"g1\""));
        // The partial value graphs completes to the full resource URI.
        assertEquals("streamflow://graphs", request(9, "completion/complete",
                "{\"ref\":{\"type\":\"ref/resource\",\"name\":\"streamflow://graphs\"},\"argument\":{\"name\":\"uri\",\"value\":\"graphs\"}}")
                .at("/result/completion/values/0").asText());
        assertEquals(3, request(10, "roots/list", "{}").at("/result/roots").size());

        assertTrue(request(11, "logging/setLevel", "{\"level\":\"info\"}").has("result"));
        // loud is not a known level, so it is rejected as invalid params.
        assertEquals(-32602, request(12, "logging/setLevel", "{\"level\":\"loud\"}").at("/error/code").asInt());
        assertEquals("assistant", request(13, "sampling/createMessage",
                "{\"messages\":[{\"role\":\"user\",\"content\":{\"type\":\"text\",\"text\":\"hi\"}}]}")
                .at("/result/role").asText());
        // An empty messages list is rejected as invalid params.
        assertEquals(-32602, request(14, "sampling/createMessage", "{\"messages\":[]}").at("/error/code").asInt());

        assertEquals(-32601, request(15, "no/such/method", "{}").at("/error/code").asInt());
        assertEquals(-32700, send("{not json").at("/error/code").asInt());
        // A request that fails while handled is answered under its own id.
        assertEquals(-32603, request(17, "tools/call", "{\"name\":5}").at("/error/code").asInt());
        // A ping after the failures shows the server still reads and answers.
        assertTrue(request(16, "ping", "{}").has("result"));
    }

    /** Replaces the configured server with one of the given builder, over a new pipe. */
    private void restart(McpServer.Builder builder) throws Exception {
        // Stopping first ends the configured server. pipe then points in and out at the new one,
        // and stop after the test stops whichever server is current.
        server.stop();
        server = builder.transport(pipe()).build();
        server.start();
    }

    /**
     * A descriptor with version 1.0.0 and no schema; execution just applies the given function.
     */
    private static McpToolAdapter adapter(String name, Function<ToolCallRequest, ToolCallResponse> body) {
        ToolDescriptor descriptor = new ToolDescriptor(name, "1.0.0", "test tool", null);
        return new McpToolAdapter() {
            public ToolDescriptor descriptor() { return descriptor; }
            public ToolCallResponse execute(ToolCallRequest request) { return body.apply(request); }
        };
    }

    private static ToolCallResponse ok(ToolCallRequest request) {
        return ToolCallResponse.success(request.callId(), request.toolName(),
                List.of(ToolCallResponse.ContentBlock.text("done")), Duration.ZERO);
    }

    @Test
    void refusesToolsByLifecycleAndBoundsSlowOrFailingCalls() throws Exception {
        // The registry is built directly so each lifecycle state can be set: old is deprecated but
        // still called, draft is inactive and gone is retired.
        VersionedToolRegistry registry = new VersionedToolRegistry();
        registry.register(adapter("old", McpServerStdioTest::ok));
        registry.deprecate("old");
        registry.register(adapter("draft", McpServerStdioTest::ok), ToolLifecycle.INACTIVE);
        registry.register(adapter("gone", McpServerStdioTest::ok), ToolLifecycle.RETIRED);
        // With a one-second timeout and two retries, slow runs three times. Each attempt must be
        // interrupted and counts down once, and the interrupt flag is restored afterwards.
        CountDownLatch cancelled = new CountDownLatch(3);
        registry.register(adapter("slow", request -> {
            try {
                // Five seconds is far past the one-second timeout, so an attempt ends early only
                // if it is interrupted.
                Thread.sleep(5_000);
            } catch (InterruptedException e) {
                cancelled.countDown();
                Thread.currentThread().interrupt();
            }
            return ok(request);
        }));
        AtomicInteger attempts = new AtomicInteger();
        // Fails on every attempt, so attempts ends at the first try plus the two retries: 3.
        registry.register(adapter("flaky", request -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("backend hiccup");
        }));
        registry.register(adapter("down", request -> {
            throw new BackendUnavailableException("orders-db", "connection refused");
        }));
        // Every call is allowed, which leaves lifecycle, timeout and retry handling as the only
        // things under test.
        restart(McpServer.builder().registry(registry).policy(request -> PolicyDecision.allow())
                .defaultTimeoutSeconds(1).defaultMaxRetries(2));

        assertEquals("done", request(1, "tools/call", "{\"name\":\"old\"}").at("/result/content/0/text").asText());
        assertEquals(-32004, request(2, "tools/call", "{\"name\":\"draft\"}").at("/error/code").asInt());
        assertEquals(-32003, request(3, "tools/call", "{\"name\":\"gone\"}").at("/error/code").asInt());
        assertEquals(-32031, request(4, "tools/call", "{\"name\":\"slow\"}").at("/error/code").asInt());
        // Within two seconds of the timeout reply, all three attempts must have been interrupted.
        assertTrue(cancelled.await(2, TimeUnit.SECONDS), "each timed-out attempt is cancelled");
        JsonNode failed = request(5, "tools/call", "{\"name\":\"flaky\"}");
        assertEquals(-32030, failed.at("/error/code").asInt());
        assertTrue(failed.at("/error/message").asText().contains("backend hiccup"));
        assertEquals(3, attempts.get());
        // BackendUnavailableException gets its own code, -32040.
        assertEquals(-32040, request(6, "tools/call", "{\"name\":\"down\"}").at("/error/code").asInt());
    }

    @Test
    void sendsLogMessagesAtTheSetLevelAndUpdatesOnlyWhileSubscribed() throws Exception {
        // At level error, the warning is dropped and the critical message is sent. The next line
        // read is the critical one, so the warning was never written.
        request(1, "logging/setLevel", "{\"level\":\"error\"}");
        server.getLoggingHandler().logMessage("warning", "test", "below the level");
        server.getLoggingHandler().logMessage("critical", "test", "at or above");
        JsonNode logged = JSON.readTree(out.readLine());
        assertEquals("notifications/message", logged.get("method").asText());
        assertEquals("at or above", logged.at("/params/data").asText());

        String uri = "streamflow://graphs";
        // This update is sent before subscribing and must produce nothing; otherwise request 2
        // would read it instead of its reply and fail the id check.
        server.getNotifications().notifyResourceUpdated(uri);
        request(2, "resources/subscribe", "{\"uri\":\"%s\"}".formatted(uri));
        server.getNotifications().notifyResourceUpdated(uri);
        JsonNode updated = JSON.readTree(out.readLine());
        assertEquals("notifications/resources/updated", updated.get("method").asText());
        assertEquals(uri, updated.at("/params/uri").asText());
        request(3, "resources/unsubscribe", "{\"uri\":\"%s\"}".formatted(uri));
        // After unsubscribing, the update is dropped again.
        server.getNotifications().notifyResourceUpdated(uri);
        // Nothing was sent in between: the next line answers the ping.
        assertTrue(request(4, "ping", "{}").has("result"));
    }

    @Test
    void readsEachResourceTemplateWithItsOwnQuery() throws Exception {
        // Each case holds the URI, the expected query type and the expected extra text; a JSON
        // null reads as the text null.
        String[][] cases = {
            {"streamflow://graph/g1/nodes", "nodes", "null"},
            {"streamflow://graph/g1/metrics", "metrics", "null"},
            {"streamflow://graph/g1/state/e1", "state", "e1"},
        };
        int id = 1;
        for (String[] c : cases) {
            JsonNode data = JSON.readTree(request(id++, "resources/read", "{\"uri\":\"%s\"}".formatted(c[0]))
                    .at("/result/contents/0/text").asText());
            assertEquals(c[1], data.get("queryType").asText(), c[0]);
            assertEquals("g1", data.get("graphId").asText(), c[0]);
            assertEquals(c[2], data.get("extra").asText(), c[0]);
        }
        // A URI that matches no template is answered with -32002.
        assertEquals(-32002, request(id, "resources/read", "{\"uri\":\"streamflow://other\"}").at("/error/code").asInt());
    }
}
