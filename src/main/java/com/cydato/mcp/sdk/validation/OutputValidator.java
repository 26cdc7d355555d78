/*
 * Checks a tool response against the content format rules and returns every problem found as a
 * message; an empty list means the response passed. A null response and a successful response with
 * no content each stop after one message, and error responses pass without any check. Otherwise
 * each block is checked in turn for a type, a known type, non-null data and data of the shape its
 * type needs, and a block stops at its first failure, so each block yields at most one message.
 */
package com.cydato.mcp.sdk.validation;

import com.cydato.mcp.sdk.model.ToolCallResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates a {@link ToolCallResponse} against the mandatory response format rules.
 */
public final class OutputValidator {

    private static final Set<String> VALID_TYPES = Set.of("text", "json", "image");

    private OutputValidator() {}

    public static List<String> validate(ToolCallResponse response) {
        List<String> errors = new ArrayList<>();

        if (response == null) {
            errors.add("Response must not be null");
            return errors;
        }

        // Error responses are not checked against the format rules
        if (response.isError()) {
            return errors;
        }

        if (response.content().isEmpty()) {
            errors.add("Successful response must contain at least one content block");
            return errors;
        }

        for (int i = 0; i < response.content().size(); i++) {
            ToolCallResponse.ContentBlock block = response.content().get(i);
            // Messages name the block by index, e.g. content[2] for the third block.
            String prefix = "content[" + i + "]";

            if (block.type() == null || block.type().isBlank()) {
                errors.add(prefix + ": type must not be blank");
                continue;
            }

            if (!VALID_TYPES.contains(block.type())) {
                errors.add(prefix + ": unknown type '" + block.type() + "' (expected: text, json, image)");
                continue;
            }

            if (block.data() == null) {
                errors.add(prefix + ": data must not be null");
                continue;
            }

            // Only text, json and image reach here, so the switch needs no default branch.
            switch (block.type()) {
                case "text" -> {
                    if (!(block.data() instanceof String)) {
                        errors.add(prefix + ": text block data must be a String");
                    }
                }
                case "json" -> {
                    if (!(block.data() instanceof Map<?, ?>)) {
                        errors.add(prefix + ": json block data must be a Map");
                    }
                }
                case "image" -> {
                    if (block.data() instanceof Map<?, ?> map) {
                        // Only the keys are checked; their values may be null or of any type.
                        if (!map.containsKey("data") || !map.containsKey("mimeType")) {
                            errors.add(prefix + ": image block must contain 'data' and 'mimeType' keys");
                        }
                    } else {
                        errors.add(prefix + ": image block data must be a Map with 'data' and 'mimeType'");
                    }
                }
            }
        }

        return errors;
    }
}
