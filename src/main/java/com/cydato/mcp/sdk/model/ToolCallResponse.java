/*
 * Carries the outcome of one tool call: ordered content blocks, an error flag, elapsed time and
 * string metadata. The compact constructor turns null content, metadata and duration into an empty
 * list, an empty map and zero, so readers need no null checks on those three. ContentBlock's
 * factories fix the type tag to text, json or image.
 */
package com.cydato.mcp.sdk.model;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable response from an MCP tool execution.
 */
public record ToolCallResponse(
        String callId,
        String toolName,
        List<ContentBlock> content,
        boolean isError,
        Duration duration,
        Map<String, String> metadata
) {

    public ToolCallResponse {
        // Wraps rather than copies, so later changes to the caller's list still show through this
        // read-only view.
        content = content != null ? Collections.unmodifiableList(content) : List.of();
        metadata = metadata != null ? Collections.unmodifiableMap(metadata) : Map.of();
        if (duration == null) {
            duration = Duration.ZERO;
        }
    }

    /** Create a successful response with the given content blocks. */
    public static ToolCallResponse success(String callId, String toolName,
                                           List<ContentBlock> content, Duration duration) {
        return new ToolCallResponse(callId, toolName, content, false, duration, Map.of());
    }

    /** Create an error response. */
    public static ToolCallResponse error(String callId, String toolName,
                                         String errorMessage, Duration duration) {
        return new ToolCallResponse(callId, toolName,
                List.of(ContentBlock.text(errorMessage)), true, duration, Map.of());
    }

    /** Structured content block (text, json, image). */
    public record ContentBlock(String type, Object data) {

        public static ContentBlock text(String text) {
            return new ContentBlock("text", text);
        }

        public static ContentBlock json(Map<String, Object> json) {
            return new ContentBlock("json", json);
        }

        public static ContentBlock image(String base64, String mimeType) {
            // Map.of throws NullPointerException if base64 or mimeType is null.
            return new ContentBlock("image", Map.of("data", base64, "mimeType", mimeType));
        }
    }
}
