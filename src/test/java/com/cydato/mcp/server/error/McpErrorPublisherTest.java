/*
 * Checks that McpErrorPublisher turns an McpErrorEvent into one StreamEvent on an error topic. The
 * event has the tool name as key, a type derived from the error code, string headers and a JSON
 * payload, and a failed delivery does not reach the caller. The second test sends a tools/call
 * through McpServer.handleMessage to a tool that returns an error response, and expects a -32030
 * reply plus exactly one published event. Both tests collect events through the recording
 * publisher, which keeps them in published in order.
 */
package com.cydato.mcp.server.error;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventPublisher.PublishResult;
import com.cydato.common.event.StreamEvent;
import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.McpToolError;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.McpServer;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.transport.StdioTransport;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class McpErrorPublisherTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<StreamEvent> published = new ArrayList<>();
    /**
     * Stores each event and reports success at once with offset 0.
     */
    private final EventPublisher recording = event -> {
        published.add(event);
        return CompletableFuture.completedFuture(new PublishResult(event.topic(), 0));
    };

    @Test
    void publishesTheErrorAsAStreamEventWithHeadersAndJsonPayload() throws Exception {
        // Built from a Timeout tool error with call, graph, execution and node ids and no
        // correlation id.
        McpErrorEvent error = McpErrorEvent.from(
                new McpToolError.Timeout("lookup", "took too long", 30),
                "call-1", "graph-1", "exec-1", "node-1", null, "prod");

        new McpErrorPublisher(recording, "errors").publish(error);

        assertEquals(1, published.size());
        StreamEvent event = published.getFirst();
        assertEquals("errors", event.topic());
        // The type is mcp.tool.error. followed by the lower-cased error code name, and the key is
        // the tool name.
        assertEquals("mcp.tool.error.tool_timeout", event.type());
        assertEquals("lookup", event.key());
        // A LinkedHashMap is used because the expected correlation header is null, which Map.of
        // would reject; map equality ignores order.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("mcp.error_code", "-32031");
        headers.put("mcp.tool_name", "lookup");
        headers.put("mcp.graph_id", "graph-1");
        headers.put("mcp.execution_id", "exec-1");
        headers.put("mcp.node_id", "node-1");
        headers.put("mcp.correlation_id", null);
        // For this timeout, retryable is true, and the header carries it as a string.
        headers.put("mcp.retryable", "true");
        assertEquals(headers, event.headers());

        Map<?, ?> payload = MAPPER.readValue(event.payload(), Map.class);
        assertEquals("TOOL_TIMEOUT", payload.get("errorCode"));
        assertEquals(-32031, payload.get("errorCodeNumeric"));
        assertEquals("call-1", payload.get("callId"));
        // The payload reports the missing correlation id as unknown, while the header stays null.
        assertEquals("unknown", payload.get("correlationId"));
        assertEquals("took too long", payload.get("message"));
        assertEquals(true, payload.get("retryable"));
        // The timestamp travels as the Instant's ISO-8601 text.
        assertEquals(error.timestamp().toString(), payload.get("timestamp"));

        // Delivery failures are only logged; the default topic is used without one given.
        EventPublisher failing = failed -> {
            // Records the event and then fails delivery; publish must still return normally, or
            // the test would stop here.
            published.add(failed);
            return CompletableFuture.failedFuture(new IllegalStateException("broker down"));
        };
        new McpErrorPublisher(failing).publish(new McpErrorEvent(
                McpErrorCode.TOOL_NOT_FOUND, "x",
                null, null, null, null, null, null, null, false, Instant.now()));
        // Index 1 is the event the failing publisher recorded.
        assertEquals(McpErrorPublisher.DEFAULT_ERROR_TOPIC, published.get(1).topic());
    }

    @Test
    void aFailedToolsCallOnTheServerPublishesOneEvent() throws Exception {
        VersionedToolRegistry registry = new VersionedToolRegistry();
        registry.register(new McpToolAdapter() {
            @Override public ToolDescriptor descriptor() {
                return new ToolDescriptor("broken", "1.0.0", "Always fails", Map.of("type", "object"));
            }
            @Override public ToolCallResponse execute(ToolCallRequest request) {
                // Returns an error response rather than throwing, and the server maps it to an
                // adapter failure.
                return ToolCallResponse.error(request.callId(), "broken", "disk on fire", Duration.ZERO);
            }
        });
        // The transport on null streams is never started; handleMessage is called directly and
        // returns the reply.
        McpServer server = McpServer.builder()
                .registry(registry)
                .policy(request -> PolicyDecision.allow())
                .transport(new StdioTransport(InputStream.nullInputStream(), OutputStream.nullOutputStream()))
                .errorPublisher(new McpErrorPublisher(recording))
                .build();

        // The graphId and correlationId in _meta are what end up in the event headers.
        JsonRpcMessage reply = server.handleMessage(MAPPER.readValue("""
                {"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"broken","arguments":{},
                 "_meta":{"graphId":"graph-9","correlationId":"corr-9"}}}""", JsonRpcMessage.class));

        assertEquals(-32030, reply.getError().get("code"));
        assertEquals(1, published.size());
        StreamEvent event = published.getFirst();
        assertEquals(McpErrorPublisher.DEFAULT_ERROR_TOPIC, event.topic());
        assertEquals("mcp.tool.error.adapter_failure", event.type());
        assertEquals("broken", event.key());
        assertEquals("graph-9", event.headers().get("mcp.graph_id"));
        assertEquals("corr-9", event.headers().get("mcp.correlation_id"));
        assertEquals("disk on fire", MAPPER.readValue(event.payload(), Map.class).get("message"));
    }
}
