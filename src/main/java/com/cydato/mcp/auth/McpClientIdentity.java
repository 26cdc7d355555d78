/*
 * Immutable description of a connecting client: its ID, raw token, runtime type and an
 * unmodifiable copy of its metadata, with null metadata becoming an empty map.
 */
package com.cydato.mcp.auth;

import java.util.Map;

public record McpClientIdentity(
        String clientId,
        String token,
        String runtimeType,
        Map<String, String> metadata
) {
    public McpClientIdentity {
        if (clientId == null || clientId.isBlank()) {
            throw new IllegalArgumentException("clientId must not be blank");
        }
        if (metadata == null) {
            metadata = Map.of();
        } else {
            metadata = Map.copyOf(metadata);
        }
    }

    /**
     * Masks the token so that printing or logging an identity does not expose it.
     */
    @Override
    public String toString() {
        return "McpClientIdentity[clientId=%s, token=***REDACTED***, runtimeType=%s, metadata=%s]"
                .formatted(clientId, runtimeType, metadata);
    }
}
