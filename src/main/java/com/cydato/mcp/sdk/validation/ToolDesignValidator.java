package com.cydato.mcp.sdk.validation;

import com.cydato.mcp.sdk.model.ToolDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates {@link ToolDescriptor} instances against platform design rules.
 *
 * <ul>
 *   <li>Naming: starts with a lowercase letter, then lowercase alphanumeric, dots, underscores, hyphens; 3–64 chars</li>
 *   <li>Version: semantic versioning format</li>
 *   <li>Input schema: must be a non-empty JSON-Schema object with type "object"</li>
 *   <li>Description: must be present and at least 10 characters long</li>
 *   <li>Name: must not be one of the forbidden overly generic names</li>
 * </ul>
 *
 * <p>Returns an empty list if the descriptor is valid, or a list of human-readable
 * violation messages if it is not.
 */
public final class ToolDesignValidator {

    private ToolDesignValidator() { }

    /**
     * One leading letter plus 2 to 63 more characters gives 3 to 64 in total. For example, "ab"
     * fails and "abc" passes.
     */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("^[a-z][a-z0-9._-]{2,63}$");
    /**
     * Accepts "1.0.0" and "1.0.0-rc.1". Rejects "1.0", "v1.0.0" and a build suffix such as
     * "1.0.0+1".
     */
    private static final Pattern SEMVER_PATTERN =
            Pattern.compile("^\\d+\\.\\d+\\.\\d+(-[a-zA-Z0-9.]+)?$");

    /**
     * The match is exact and case-sensitive. These names also fit NAME_PATTERN, so this list is
     * what rejects them.
     */
    private static final Set<String> FORBIDDEN_NAMES = Set.of(
            "generic-sql-tool", "arbitrary-http-call", "execute-sql",
            "run-query", "http-call", "generic-tool", "sql-executor",
            "raw-sql", "any-api", "universal-tool"
    );

    /** Validate a ToolDescriptor. Returns empty list if valid. */
    public static List<String> validate(ToolDescriptor descriptor) {
        // All checks run and add their messages, so one descriptor can report several violations
        // at once.
        List<String> violations = new ArrayList<>();

        if (descriptor == null) {
            violations.add("ToolDescriptor must not be null");
            return violations;
        }

        // Name validation
        if (!NAME_PATTERN.matcher(descriptor.name()).matches()) {
            violations.add("Tool name '%s' must be lowercase, 3-64 chars, matching pattern: domain.operation (e.g. 'customer_db.lookup')"
                    .formatted(descriptor.name()));
        }

        // Version validation
        if (!SEMVER_PATTERN.matcher(descriptor.version()).matches()) {
            violations.add("Tool version '%s' must follow semver format (e.g. '1.0.0')"
                    .formatted(descriptor.version()));
        }

        // Input schema validation
        Map<String, Object> inputSchema = descriptor.inputSchema();
        // Only the value of "type" is checked. An object schema without "properties" still passes.
        if (inputSchema.isEmpty() || !"object".equals(inputSchema.get("type"))) {
            violations.add("Input schema must define type: 'object' with explicit properties");
        }

        // Description validation
        if (descriptor.description() == null || descriptor.description().isBlank()) {
            violations.add("Description must be present and non-empty");
        } else if (descriptor.description().length() < 10) {
            violations.add("Description '%s' is too short — provide a meaningful description for LLM consumption"
                    .formatted(descriptor.description()));
        }

        // Check for forbidden names
        if (FORBIDDEN_NAMES.contains(descriptor.name())) {
            violations.add("Tool name '%s' is forbidden — overly generic tools create security and governance risks. Use specific names like 'customer_db.lookup_by_id'"
                    .formatted(descriptor.name()));
        }

        return violations;
    }
}
