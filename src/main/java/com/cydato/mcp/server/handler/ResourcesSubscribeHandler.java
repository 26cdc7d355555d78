package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code resources/subscribe} and {@code resources/unsubscribe} requests.
 *
 * <p>Subscribes or unsubscribes the client to receive notifications when
 * a specific resource's content changes.</p>
 *
 * <h3>Request params:</h3>
 * <ul>
 *   <li>{@code uri} — the resource URI to subscribe to</li>
 * </ul>
 */
public class ResourcesSubscribeHandler {

    private static final Logger log = LoggerFactory.getLogger(ResourcesSubscribeHandler.class);
    private final NotificationManager notifications;

    public ResourcesSubscribeHandler(NotificationManager notifications) {
        this.notifications = notifications;
    }

    /**
     * Handles a {@code resources/subscribe} request.
     *
     * @param request the JSON-RPC request with {@code uri} in params
     * @return an empty success response, or an error for missing/blank URI
     */
    public JsonRpcMessage handleSubscribe(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        // Subscribe and unsubscribe apply the same checks. Missing params and a missing or blank
        // URI both give -32602.
        String uri = (String) params.get("uri");
        if (uri == null || uri.isBlank()) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing resource URI");
        }

        // The URI is not checked against the resource registry, so subscribing to an unregistered
        // URI still succeeds here. How duplicates are handled is up to NotificationManager.
        notifications.subscribeResource(uri);
        log.info("Client subscribed to resource updates: {}", uri);
        // An empty result object is the success signal.
        return JsonRpcMessage.response(request.getId(), Map.of());
    }

    /**
     * Handles a {@code resources/unsubscribe} request.
     *
     * @param request the JSON-RPC request with {@code uri} in params
     * @return an empty success response, or an error for missing/blank URI
     */
    public JsonRpcMessage handleUnsubscribe(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        String uri = (String) params.get("uri");
        if (uri == null || uri.isBlank()) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing resource URI");
        }

        // This handler returns success whether or not the URI was ever subscribed.
        notifications.unsubscribeResource(uri);
        log.info("Client unsubscribed from resource updates: {}", uri);
        return JsonRpcMessage.response(request.getId(), Map.of());
    }
}
