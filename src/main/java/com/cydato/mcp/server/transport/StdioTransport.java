package com.cydato.mcp.server.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stdio transport for MCP protocol.
 *
 * <p>Reads JSON-RPC messages from stdin and writes responses to stdout.
 * Each message is a single line of JSON.
 */
public class StdioTransport implements McpTransport {

    private static final Logger log = LoggerFactory.getLogger(StdioTransport.class);
    /**
     * Shared by the reader thread and notification senders. ObjectMapper is thread-safe once
     * configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread readerThread;

    public StdioTransport() {
        this(System.in, System.out);
    }

    public StdioTransport(InputStream in, OutputStream out) {
        this.inputStream = in;
        this.outputStream = out;
    }

    @Override
    public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) {
        // Set before the thread starts so the loop's first check passes.
        running.set(true);
        // Returns immediately. Messages are handled one at a time on this thread, so responses are
        // written in request order.
        readerThread = Thread.ofVirtual().name("mcp-stdio-reader").start(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                // Ends at end of input or once running is cleared. The flag is only checked
                // between lines, so a blocked readLine keeps waiting.
                while (running.get() && (line = reader.readLine()) != null) {
                    if (line.isBlank()) continue;

                    JsonRpcMessage request = null;
                    try {
                        request = mapper.readValue(line, JsonRpcMessage.class);
                        var response = handler.apply(request);
                        // A null from the handler means nothing is written for this message.
                        if (response != null) {
                            writeMessage(response);
                        }
                    } catch (Exception e) {
                        // A line that does not parse gets -32700 with a null id; a failure after
                        // parsing gets -32603 with the request's id. The loop continues.
                        log.error("Error processing MCP message: {}", e.getMessage());
                        try {
                            // -32700: JSON-RPC parse error, -32603: JSON-RPC internal error
                            writeMessage(request == null
                                    ? JsonRpcMessage.error(null,
                                            McpErrorCode.PARSE_ERROR.code(),
                                            "Failed to parse message: " + e.getMessage())
                                    : JsonRpcMessage.error(request.getId(),
                                            -32603,
                                            "Internal error: " + e.getMessage()));
                        } catch (IOException ioe) {
                            log.error("Failed to write error response", ioe);
                        }
                    }
                }
            } catch (IOException e) {
                // Read errors after stop() are expected and not logged.
                if (running.get()) {
                    log.error("Stdio transport read error", e);
                }
            }
            log.info("Stdio transport reader stopped");
        });
    }

    /**
     * Sends a notification (not a response) to the client.
     */
    public void sendNotification(JsonRpcMessage notification) {
        try {
            writeMessage(notification);
        } catch (IOException e) {
            log.error("Failed to send notification: {}", e.getMessage());
        }
    }

    /**
     * Returns a consumer that sends notifications to the client.
     */
    public Consumer<JsonRpcMessage> notificationSender() {
        // Write failures are logged, not thrown to the caller.
        return this::sendNotification;
    }

    private void writeMessage(JsonRpcMessage message) throws IOException {
        var json = mapper.writeValueAsString(message);
        // Lock on the stream so notifications from other threads never interleave bytes with a
        // response. Each message must stay on one line, since the newline is the delimiter.
        synchronized (outputStream) {
            outputStream.write(json.getBytes());
            outputStream.write('\n');
            outputStream.flush();
        }
    }

    /**
     * Waits until the reader stops, at the end of input or after {@link #stop()}.
     */
    public void awaitStop() throws InterruptedException {
        readerThread.join();
    }

    @Override
    public void stop() {
        // Does not wait for the reader thread to finish.
        running.set(false);
        if (readerThread != null) {
            readerThread.interrupt();
        }
    }
}
