package com.cydato.mcp.server.transport;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.function.Function;

/**
 * Transport layer for MCP protocol communication.
 */
public interface McpTransport {

    /**
     * Starts the transport and begins processing messages.
     */
    void start(Function<JsonRpcMessage, JsonRpcMessage> messageHandler);

    /**
     * Stops the transport.
     */
    void stop();
}
