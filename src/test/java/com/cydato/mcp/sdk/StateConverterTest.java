/*
 * Checks how StateConverter.toState flattens a ToolCallResponse into a state map. It covers the
 * fixed key order, how content blocks become tool_result, how error text becomes tool_error, and
 * when tool_metadata appears. Most cases go through a helper that wraps blocks in a successful
 * response.
 */
package com.cydato.mcp.sdk;

import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolCallResponse.ContentBlock;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StateConverterTest {

    private static Map<String, Object> state(ContentBlock... blocks) {
        // Always call id "c1", tool "lookup" and 12 ms, with no metadata.
        return StateConverter.toState(
                ToolCallResponse.success("c1", "lookup", Arrays.asList(blocks), Duration.ofMillis(12)));
    }

    @Test
    void singleBlockGivesItsDataInFixedKeyOrder() {
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("tool_call_id", "c1");
        expected.put("tool_name", "lookup");
        expected.put("tool_success", true);
        // The duration comes out as a Long of milliseconds, so 12L is needed: an Integer 12 would
        // not be equal.
        expected.put("tool_duration_ms", 12L);
        expected.put("tool_result", "hello");
        // On success tool_error is still present, holding null.
        expected.put("tool_error", null);

        Map<String, Object> state = state(ContentBlock.text("hello"));
        assertEquals(expected, state);
        // Map equality ignores order, so the key order is compared separately as lists.
        assertEquals(List.copyOf(expected.keySet()), List.copyOf(state.keySet()));
    }

    @Test
    void jsonBlocksMergeWhileMixedBlocksBecomeAList() {
        // All-json blocks merge in order and later keys win, so "b" is first 2 and then 3.
        assertEquals(Map.of("a", 1, "b", 3),
                state(ContentBlock.json(Map.of("a", 1, "b", 2)), ContentBlock.json(Map.of("b", 3))).get("tool_result"));
        // One non-json block turns the result into a list of every block's data, in order.
        assertEquals(List.of(Map.of("a", 1), "note"),
                state(ContentBlock.json(Map.of("a", 1)), ContentBlock.text("note")).get("tool_result"));
        assertNull(state().get("tool_result"));
    }

    @Test
    void errorGivesJoinedTextAndMetadataShowsOnlyWhenPresent() {
        // The fourth argument marks this as an error. Metadata is the last argument.
        ToolCallResponse error = new ToolCallResponse("c2", "lookup",
                List.of(ContentBlock.text("first"), ContentBlock.json(Map.of("x", 1)), ContentBlock.text("second")),
                true, Duration.ofMillis(5), Map.of("region", "eu"));

        Map<String, Object> state = StateConverter.toState(error);
        assertEquals(false, state.get("tool_success"));
        // Only text blocks are joined with a newline. The json block between them is dropped, and
        // tool_result is kept with a null value.
        assertEquals("first\nsecond", state.get("tool_error"));
        assertTrue(state.containsKey("tool_result"));
        assertNull(state.get("tool_result"));
        assertEquals(Map.of("region", "eu"), state.get("tool_metadata"));
        // The helper passes no metadata, so the key is left out entirely.
        assertFalse(state(ContentBlock.text("x")).containsKey("tool_metadata"));
    }
}
