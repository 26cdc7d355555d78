package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code logging/setLevel} requests.
 *
 * <p>Allows the client to control the minimum log level for server-emitted
 * log messages. Once the level is set, only messages at the configured level
 * or more severe are forwarded to the client.</p>
 *
 * <h3>Log levels (most verbose → least verbose):</h3>
 * <pre>
 *   debug → info → notice → warning → error → critical → alert → emergency
 * </pre>
 *
 * <h3>What it does:</h3>
 * <ul>
 *   <li>Stores the current log level in an {@link AtomicReference}</li>
 *   <li>Validates that the requested level is one of the known levels</li>
 *   <li>Works with {@link com.cydato.mcp.server.notification.NotificationManager}
 *       to filter log messages before sending them to the client</li>
 * </ul>
 */
public class LoggingHandler {

    private static final Logger log = LoggerFactory.getLogger(LoggingHandler.class);

    /** Valid MCP log levels, from least to most severe */
    private static final Set<String> VALID_LEVELS = Set.of(
            "debug", "info", "notice", "warning", "error", "critical", "alert", "emergency"
    );

    /** Level ordering for comparison */
    private static final Map<String, Integer> LEVEL_ORDER = Map.of(
            "debug", 0, "info", 1, "notice", 2, "warning", 3,
            "error", 4, "critical", 5, "alert", 6, "emergency", 7
    );

    /**
     * Starts at "warning", so debug, info and notice messages are dropped until the client sends
     * logging/setLevel.
     */
    private final AtomicReference<String> currentLevel = new AtomicReference<>("warning");
    private final NotificationManager notifications;

    public LoggingHandler(NotificationManager notifications) {
        this.notifications = notifications;
    }

    /**
     * Handles a {@code logging/setLevel} request and sets the log level filter.
     *
     * @param request the JSON-RPC request with {@code level} in params
     * @return an empty success response or an error for invalid levels
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Missing params");
        }

        // The comparison is exact and case-sensitive, so "DEBUG" or " info" is rejected.
        String level = (String) params.get("level");
        // Any level accepted here must also appear in LEVEL_ORDER, or shouldLog ranks it by the
        // fallback values instead of its real order.
        if (level == null || !VALID_LEVELS.contains(level)) {
            return JsonRpcMessage.error(request.getId(), McpErrorCode.INVALID_PARAMS.code(),
                    "Invalid log level. Valid levels: " + VALID_LEVELS);
        }

        // getAndSet swaps in one atomic step, so the logged previous level is the one this call
        // actually replaced, even when calls run concurrently.
        String previous = currentLevel.getAndSet(level);
        log.info("Log level changed from '{}' to '{}'", previous, level);

        return JsonRpcMessage.response(request.getId(), Map.of());
    }

    /**
     * Returns the current log level.
     *
     * @return the current log level string
     */
    public String getCurrentLevel() {
        return currentLevel.get();
    }

    /**
     * Checks whether a message at the given level should be sent to the client.
     *
     * @param level the level to check
     * @return {@code true} if the message should be sent
     */
    public boolean shouldLog(String level) {
        // The fallback 3 is the rank of "warning", the starting level.
        int currentOrder = LEVEL_ORDER.getOrDefault(currentLevel.get(), 3);
        // An unknown message level ranks as debug (0), so it passes only when the threshold is
        // debug. With the threshold at error (4), critical (5) passes and warning (3) is dropped.
        int messageOrder = LEVEL_ORDER.getOrDefault(level, 0);
        return messageOrder >= currentOrder;
    }

    /**
     * Sends a log message as a notification if it meets the current level filter.
     *
     * @param level  the log level
     * @param logger the logger name
     * @param data   the log message data
     */
    public void logMessage(String level, String logger, Object data) {
        if (shouldLog(level)) {
            notifications.notifyLogMessage(level, logger, data);
        }
    }
}
