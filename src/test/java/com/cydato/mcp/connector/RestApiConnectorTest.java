package com.cydato.mcp.connector;

import com.cydato.common.model.ToolResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class RestApiConnectorTest {

    private static HttpServer server;
    private static String base;
    private static final AtomicInteger flakyHits = new AtomicInteger();
    private static final AtomicInteger missingHits = new AtomicInteger();
    private static final AtomicInteger echoHits = new AtomicInteger();

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/echo", ex -> {
            echoHits.incrementAndGet();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> type = ex.getRequestHeaders().get("Content-Type");
            reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Api-Key")
                    + " " + (type == null ? "-" : String.join(",", type)) + " " + body);
        });
        server.createContext("/api/flaky", ex ->
                reply(ex, flakyHits.incrementAndGet() == 1 ? 503 : 200, "recovered"));
        server.createContext("/api/missing", ex -> {
            missingHits.incrementAndGet();
            reply(ex, 404, "no such thing");
        });
        server.createContext("/api/big", ex -> reply(ex, 200, "a".repeat(100)));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static RestApiConnector connector(int threshold) {
        return new RestApiConnector("rest", "test api", base,
                Map.of("X-Api-Key", "k1", "Content-Type", "text/plain"),
                1, 40, Duration.ofSeconds(5), threshold, Duration.ofMinutes(1));
    }

    @Test
    void getAndPostSendDefaultHeadersAndRetryA503() {
        try (RestApiConnector rest = connector(5)) {
            assertEquals("GET k1 - ", rest.execute(Map.of("path", "/echo")).result());
            ToolResult post = rest.execute(Map.of("method", "POST", "path", "/echo", "body", "hi"));
            assertEquals("POST k1 text/plain hi", post.result());

            ToolResult flaky = rest.execute(Map.of("path", "/flaky"));
            assertTrue(flaky.success(), flaky.errorMessage());
            assertEquals("recovered", flaky.result());
            assertEquals(2, flakyHits.get());
        }
    }

    @Test
    void a404FailsAtOnceAndOpensTheCircuitAtItsThreshold() {
        try (RestApiConnector rest = connector(2)) {
            ToolResult missing = rest.execute(Map.of("path", "/missing"));
            assertEquals("HTTP 404: no such thing", missing.errorMessage());
            assertEquals(1, missingHits.get());
            rest.execute(Map.of("path", "/missing"));

            int echoesBefore = echoHits.get();
            ToolResult blocked = rest.execute(Map.of("path", "/echo"));
            assertFalse(blocked.success());
            assertTrue(blocked.errorMessage().startsWith("Circuit breaker open"), blocked.errorMessage());
            assertEquals(echoesBefore, echoHits.get());
        }
    }

    @Test
    void refusesPathsOutsideTheBaseAndTruncatesLargeBodies() {
        try (RestApiConnector rest = connector(5)) {
            for (String path : List.of("/../admin", "/%2e%2e/admin", "echo")) {
                ToolResult refused = rest.execute(Map.of("path", path));
                assertEquals("Path must stay within base URL: " + path, refused.errorMessage());
            }

            ToolResult big = rest.execute(Map.of("path", "/big"));
            assertEquals("a".repeat(40) + "...[TRUNCATED, exceeded 40 bytes]", big.result());
        }
    }
}
