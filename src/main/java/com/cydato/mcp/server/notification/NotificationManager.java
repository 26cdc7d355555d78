package com.cydato.mcp.server.notification;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages sending notifications from server to client.
 *
 * <p>Provides notification methods for:
 * <ul>
 *   <li>Tool/resource/prompt list changes</li>
 *   <li>Resource content updates</li>
 *   <li>Progress reporting</li>
 *   <li>Log messages</li>
 *   <li>Cancellation</li>
 * </ul>
 *
 * <p>Notifications are delivered to all registered listeners.
 */
public class NotificationManager {

    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

    /**
     * Copy-on-write lets listeners be added or removed while send is iterating; each send walks a
     * snapshot of the list.
     */
    private final List<Consumer<JsonRpcMessage>> listeners = new CopyOnWriteArrayList<>();
    /**
     * The set is concurrent because subscribe, unsubscribe and notify may run on different
     * threads. It is one set of URIs and is not kept per listener.
     */
    private final Set<String> resourceSubscriptions = ConcurrentHashMap.newKeySet();
    private final AtomicLong progressTokenCounter = new AtomicLong(0);

    /**
     * Registers a listener for outbound notifications.
     */
    public void addListener(Consumer<JsonRpcMessage> listener) {
        listeners.add(listener);
    }

    /**
     * Removes a notification listener.
     */
    public void removeListener(Consumer<JsonRpcMessage> listener) {
        listeners.remove(listener);
    }

    /**
     * Subscribes the client to changes for a specific resource URI.
     */
    public void subscribeResource(String uri) {
        resourceSubscriptions.add(uri);
        log.debug("Client subscribed to resource: {}", uri);
    }

    /**
     * Unsubscribes from resource changes.
     */
    public void unsubscribeResource(String uri) {
        resourceSubscriptions.remove(uri);
        log.debug("Client unsubscribed from resource: {}", uri);
    }

    /**
     * Returns whether the client is subscribed to a resource.
     */
    public boolean isResourceSubscribed(String uri) {
        return resourceSubscriptions.contains(uri);
    }

    /**
     * Sends notification when the tool list changes.
     */
    public void notifyToolsListChanged() {
        send("notifications/tools/list_changed", null);
    }

    /**
     * Sends notification when the resource list changes.
     */
    public void notifyResourcesListChanged() {
        send("notifications/resources/list_changed", null);
    }

    /**
     * Sends notification when a subscribed resource has been updated.
     */
    public void notifyResourceUpdated(String uri) {
        // Updates for URIs that were never subscribed, or were unsubscribed, are dropped without
        // any notice.
        if (resourceSubscriptions.contains(uri)) {
            send("notifications/resources/updated", Map.of("uri", uri));
        }
    }

    /**
     * Sends notification when the prompt list changes.
     */
    public void notifyPromptsListChanged() {
        send("notifications/prompts/list_changed", null);
    }

    /**
     * Sends a progress notification.
     *
     * @param progressToken the progress token
     * @param progress      current progress value
     * @param total         total value; omitted when zero or less
     * @param message       optional human-readable progress message
     */
    public void notifyProgress(String progressToken, double progress,
                                double total, String message) {
        var params = new LinkedHashMap<String, Object>();
        params.put("progressToken", progressToken);
        params.put("progress", progress);
        // total is sent only when it is positive, so passing 0 reports progress with no known
        // total.
        if (total > 0) params.put("total", total);
        if (message != null) params.put("message", message);
        send("notifications/progress", params);
    }

    /**
     * Sends a log message to the client.
     *
     * @param level   the log level
     * @param logger  optional logger name
     * @param data    the log data (string or object)
     */
    public void notifyLogMessage(String level, String logger, Object data) {
        var params = new LinkedHashMap<String, Object>();
        params.put("level", level);
        if (logger != null) params.put("logger", logger);
        // data is always included, even when it is null, while logger is optional.
        params.put("data", data);
        send("notifications/message", params);
    }

    /**
     * Sends a cancellation notification.
     */
    public void notifyCancelled(Object requestId, String reason) {
        var params = new LinkedHashMap<String, Object>();
        params.put("requestId", requestId);
        if (reason != null) params.put("reason", reason);
        send("notifications/cancelled", params);
    }

    /**
     * Generates a new progress token.
     */
    public String newProgressToken() {
        // Tokens start at "progress-1" and are unique only within this manager instance. The
        // atomic counter keeps them distinct across threads.
        return "progress-" + progressTokenCounter.incrementAndGet();
    }

    private void send(String method, Map<String, Object> params) {
        // One notification object is built and handed to every listener.
        var notification = JsonRpcMessage.notification(method, params);
        for (var listener : listeners) {
            try {
                // Each listener is isolated. An exception is logged, only by its message and not
                // its stack, and the remaining listeners still receive the notification.
                listener.accept(notification);
            } catch (Exception e) {
                log.error("Failed to send notification '{}': {}", method, e.getMessage());
            }
        }
    }
}
