package com.cydato.mcp.sdk;

import com.cydato.mcp.sdk.model.ToolCallResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts {@link ToolCallResponse} to a LangGraph state update map.
 * <p>
 * This converter maps the {@code ToolCallResponse} fields into
 * LangGraph-compatible state keys.
 */
public final class StateConverter {

    private StateConverter() {}

    /**
     * Convert a ToolCallResponse to a LangGraph state update map.
     * <p>
     * State keys produced:
     * <ul>
     *   <li>{@code tool_call_id} — the callId</li>
     *   <li>{@code tool_name} — the tool name</li>
     *   <li>{@code tool_success} — boolean success flag</li>
     *   <li>{@code tool_duration_ms} — execution time in milliseconds</li>
     *   <li>{@code tool_error} — joined text of the error content (null on success)</li>
     *   <li>{@code tool_result} — the data of a single block, a merged map if all blocks are JSON,
     *       otherwise a list of block data (null on error)</li>
     *   <li>{@code tool_metadata} — response metadata map (only if non-empty)</li>
     * </ul>
     *
     * @param response The tool call response to convert
     * @return An ordered state update map
     */
    public static Map<String, Object> toState(ToolCallResponse response) {
        // LinkedHashMap keeps the keys in the order they are put, so every state map lists them in
        // the same fixed order.
        Map<String, Object> state = new LinkedHashMap<>();

        state.put("tool_call_id", response.callId());
        state.put("tool_name", response.toolName());
        state.put("tool_success", !response.isError());
        state.put("tool_duration_ms", response.duration().toMillis());

        // tool_result and tool_error are both always present, with exactly one set to null.
        // tool_metadata, by contrast, is left out when the metadata is empty.
        if (response.isError()) {
            // Only "text" blocks whose data is a String count. For a response built by error()
            // this is just its single message.
            String errorText = extractText(response.content());
            state.put("tool_error", errorText);
            state.put("tool_result", null);
        } else {
            Object merged = mergeContent(response.content());
            state.put("tool_result", merged);
            state.put("tool_error", null);
        }

        if (!response.metadata().isEmpty()) {
            state.put("tool_metadata", response.metadata());
        }

        return state;
    }

    private static String extractText(List<ToolCallResponse.ContentBlock> blocks) {
        StringBuilder sb = new StringBuilder();
        for (ToolCallResponse.ContentBlock block : blocks) {
            if ("text".equals(block.type()) && block.data() instanceof String s) {
                // Joins blocks with a newline: text blocks "a" and "b" give "a\nb".
                if (!sb.isEmpty()) sb.append("\n");
                sb.append(s);
            }
        }
        return sb.toString();
    }

    private static Object mergeContent(List<ToolCallResponse.ContentBlock> blocks) {
        // Success with no blocks gives a null tool_result.
        if (blocks.isEmpty()) {
            return null;
        }

        // Single block — return its data as is
        if (blocks.size() == 1) {
            // A single block's data is passed through unchanged, so tool_result may be a String, a
            // JSON map or an image map.
            return blocks.getFirst().data();
        }

        // Multiple blocks — merge JSON objects, collect text blocks
        Map<String, Object> merged = new LinkedHashMap<>();
        int jsonCount = 0;
        for (ToolCallResponse.ContentBlock block : blocks) {
            if ("json".equals(block.type()) && block.data() instanceof Map<?, ?> map) {
                // Keys merge in block order, so a later block wins on collision: {a=1} then {a=2}
                // gives {a=2}.
                map.forEach((k, v) -> merged.put(k.toString(), v));
                jsonCount++;
            } else if ("text".equals(block.type())) {
                merged.put("_text_" + merged.size(), block.data());
            }
        }

        // If all blocks were JSON, return merged map
        if (jsonCount == blocks.size()) {
            return merged;
        }

        // Mixed content — return as list
        return blocks.stream()
                .map(ToolCallResponse.ContentBlock::data)
                .toList();
    }
}
