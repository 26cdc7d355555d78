/*
 * Immutable description of one run: which client, namespace, graph, execution and environment it
 * belongs to, with its roles and when the client authenticated. The compact constructor rejects
 * blank required text and a null timestamp, defaults a blank namespace, and copies roles so later
 * changes to the caller's list never reach the record.
 */
package com.cydato.mcp.auth;

import java.time.Instant;
import java.util.List;

public record ExecutionContext(
        String clientId,
        String namespace,
        String graphId,
        String executionId,
        String environment,
        List<String> roles,
        Instant authenticatedAt
) {
    public static final String DEFAULT_NAMESPACE = "default";

    public ExecutionContext {
        if (clientId == null || clientId.isBlank()) {
            throw new IllegalArgumentException("clientId must not be blank");
        }
        // A null or blank namespace becomes "default" instead of failing, unlike the other string
        // fields.
        if (namespace == null || namespace.isBlank()) {
            namespace = DEFAULT_NAMESPACE;
        }
        if (graphId == null || graphId.isBlank()) {
            throw new IllegalArgumentException("graphId must not be blank");
        }
        if (executionId == null || executionId.isBlank()) {
            throw new IllegalArgumentException("executionId must not be blank");
        }
        if (environment == null || environment.isBlank()) {
            throw new IllegalArgumentException("environment must not be blank");
        }
        // List.copyOf gives an unmodifiable copy and throws NullPointerException if any role is
        // null.
        if (roles == null) {
            roles = List.of();
        } else {
            roles = List.copyOf(roles);
        }
        if (authenticatedAt == null) {
            throw new IllegalArgumentException("authenticatedAt must not be null");
        }
    }

    public ExecutionContext(String clientId, String graphId, String executionId, String environment,
                           List<String> roles, Instant authenticatedAt) {
        this(clientId, DEFAULT_NAMESPACE, graphId, executionId, environment, roles, authenticatedAt);
    }
}
