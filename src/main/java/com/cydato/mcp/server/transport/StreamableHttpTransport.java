package com.cydato.mcp.server.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streamable HTTP transport for MCP protocol, on one endpoint {@code /mcp}.
 *
 * <p>A POST carries one JSON-RPC message and gets the answer as {@code application/json}, or
 * 202 with no body when there is none. A GET opens a {@code text/event-stream} on which every
 * notification goes out as an SSE {@code data:} line.
 */
public class StreamableHttpTransport implements McpTransport {

    private static final Logger log = LoggerFactory.getLogger(StreamableHttpTransport.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private final int port;
    private final Set<OutputStream> eventStreams = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /**
     * @param port the port to listen on; 0 takes a free one (see {@link #getPort()})
     */
    public StreamableHttpTransport(int port) {
        this.port = port;
    }

    @Override
    public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + port, e);
        }
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/mcp", exchange -> {
            try {
                switch (exchange.getRequestMethod()) {
                    case "POST" -> handlePost(exchange, handler);
                    case "GET" -> openEventStream(exchange);
                    default -> {
                        exchange.sendResponseHeaders(405, -1);
                        exchange.close();
                    }
                }
            } catch (IOException e) {
                log.error("HTTP transport error: {}", e.getMessage());
                exchange.close();
            }
        });
        server.start();
        log.info("Streamable HTTP transport listening on port {}", getPort());
    }

    private void handlePost(HttpExchange exchange, Function<JsonRpcMessage, JsonRpcMessage> handler)
            throws IOException {
        JsonRpcMessage response;
        int status = 200;
        try (var body = exchange.getRequestBody()) {
            response = handler.apply(mapper.readValue(body, JsonRpcMessage.class));
        } catch (IOException e) {
            response = JsonRpcMessage.error(null, McpErrorCode.PARSE_ERROR.code(),
                    "Failed to parse message: " + e.getMessage());
            status = 400;
        }
        if (response == null) {
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
            return;
        }
        byte[] json = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (var out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private void openEventStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        // Flushing sends the headers now. The exchange stays open; notifications are written to
        // it until the client goes away or the transport stops.
        OutputStream stream = exchange.getResponseBody();
        stream.flush();
        eventStreams.add(stream);
    }

    /**
     * Sends a notification to every open event stream.
     */
    public void sendNotification(JsonRpcMessage notification) {
        byte[] event;
        try {
            event = ("data: " + mapper.writeValueAsString(notification) + "\n\n")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to serialize notification: {}", e.getMessage());
            return;
        }
        for (OutputStream stream : eventStreams) {
            try {
                synchronized (stream) {
                    stream.write(event);
                    stream.flush();
                }
            } catch (IOException e) {
                // The client closed its stream.
                eventStreams.remove(stream);
            }
        }
    }

    /**
     * Returns a consumer that sends notifications to the clients' event streams.
     */
    public Consumer<JsonRpcMessage> notificationSender() {
        return this::sendNotification;
    }

    /**
     * The port the transport listens on, once started.
     */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    @Override
    public void stop() {
        for (OutputStream stream : eventStreams) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Already gone.
            }
        }
        eventStreams.clear();
        if (server != null) {
            server.stop(0);
        }
    }
}
