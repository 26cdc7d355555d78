/*
 * Checks the two static validators, which return lists of messages instead of throwing.
 * OutputValidator checks a response's content blocks and ToolDesignValidator a tool descriptor. An
 * empty list means valid. Invalid inputs are built to trip known rules, so the order of the
 * messages shows the order in which the checks run.
 */
package com.cydato.mcp.sdk.validation;

import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolCallResponse.ContentBlock;
import com.cydato.mcp.sdk.model.ToolDescriptor;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ValidatorsTest {

    private static ToolCallResponse success(List<ContentBlock> blocks) {
        return ToolCallResponse.success("c1", "lookup", blocks, Duration.ZERO);
    }

    @Test
    void outputValidatorReportsEachFormatRule() {
        // A block from ContentBlock.image passes the check that image data is a Map with "data"
        // and "mimeType".
        assertEquals(List.of(), OutputValidator.validate(success(List.of(
                ContentBlock.text("ok"), ContentBlock.json(Map.of("a", 1)), ContentBlock.image("AAAA", "image/png")))));
        // An error response built from a message also passes with no findings.
        assertEquals(List.of(), OutputValidator.validate(
                ToolCallResponse.error("c1", "lookup", "failed", Duration.ZERO)));
        assertEquals(List.of("Response must not be null"), OutputValidator.validate(null));
        // A success response with no blocks is rejected as a whole before any per-block check.
        assertEquals(List.of("Successful response must contain at least one content block"),
                OutputValidator.validate(success(List.of())));

        // One message per block, each prefixed with its index. "JSON" fails as an unknown type, so
        // type names are case-sensitive. A null data value is reported before any type-specific
        // rule. An image Map missing "mimeType" and an image String give different messages.
        assertEquals(List.of(
                "content[0]: type must not be blank",
                "content[1]: unknown type 'JSON' (expected: text, json, image)",
                "content[2]: data must not be null",
                "content[3]: text block data must be a String",
                "content[4]: json block data must be a Map",
                "content[5]: image block must contain 'data' and 'mimeType' keys",
                "content[6]: image block data must be a Map with 'data' and 'mimeType'"),
                OutputValidator.validate(success(List.of(
                        new ContentBlock(" ", "x"),
                        new ContentBlock("JSON", Map.of()),
                        new ContentBlock("text", null),
                        new ContentBlock("text", 5),
                        new ContentBlock("json", "{}"),
                        new ContentBlock("image", Map.of("data", "AAAA")),
                        new ContentBlock("image", "AAAA")))));
    }

    @Test
    void toolDesignValidatorReportsEachDesignRule() {
        Map<String, Object> schema = Map.of("type", "object", "properties", Map.of());
        // Passes: lowercase dotted name with an underscore, a semver pre-release version, a long
        // enough description, and an object schema with properties.
        assertEquals(List.of(), ToolDesignValidator.validate(
                new ToolDescriptor("customer_db.lookup", "1.2.0-rc.1", "Looks up a customer by id", schema)));
        assertEquals(List.of("ToolDescriptor must not be null"), ToolDesignValidator.validate(null));

        // Each field breaks one rule. "Ab" is not lowercase, "1.0" lacks a patch part, the schema
        // is an array and "short" is too short. The messages come in that order.
        List<String> all = ToolDesignValidator.validate(new ToolDescriptor("Ab", "1.0", "short", Map.of("type", "array")));
        assertEquals(4, all.size(), all.toString());
        assertTrue(all.get(0).startsWith("Tool name 'Ab' must be lowercase"), all.get(0));
        assertTrue(all.get(1).startsWith("Tool version '1.0' must follow semver"), all.get(1));
        assertEquals("Input schema must define type: 'object' with explicit properties", all.get(2));
        assertTrue(all.get(3).startsWith("Description 'short' is too short"), all.get(3));

        // The name's format and the version pass. Null schema and null description are reported
        // first, and the forbidden-name message comes last. A null description gets the "present
        // and non-empty" message rather than the "too short" one.
        List<String> forbidden = ToolDesignValidator.validate(new ToolDescriptor("execute-sql", "1.0.0", null, null));
        assertEquals(3, forbidden.size(), forbidden.toString());
        assertEquals("Input schema must define type: 'object' with explicit properties", forbidden.get(0));
        assertEquals("Description must be present and non-empty", forbidden.get(1));
        assertTrue(forbidden.get(2).startsWith("Tool name 'execute-sql' is forbidden"), forbidden.get(2));
    }
}
