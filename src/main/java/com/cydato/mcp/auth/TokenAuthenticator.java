/*
 * Checks a client's token against a registry that maps client IDs to a stored SHA-256 hex hash and
 * roles. authenticate runs the identity through null, blank-ID, unknown-client and missing-token
 * checks, then hashes the presented token and compares the two hashes before granting the recorded
 * roles. Every failure after the null check returns the same generic reason, so a caller cannot
 * tell which step failed.
 */
package com.cydato.mcp.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenAuthenticator implements McpAuthenticator {

    private static final Logger log = LoggerFactory.getLogger(TokenAuthenticator.class);

    public record ClientRecord(
            String tokenHash,
            List<String> roles
    ) {
        public ClientRecord {
            if (tokenHash == null || tokenHash.isBlank()) {
                throw new IllegalArgumentException("tokenHash must not be blank");
            }
            if (roles == null) {
                roles = List.of();
            } else {
                roles = List.copyOf(roles);
            }
        }
    }

    private static final String AUTH_FAILED = "Authentication failed";
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Unmodifiable snapshot taken at construction: Map.copyOf rejects null keys or values, and
     * later changes to the caller's map have no effect.
     */
    private final Map<String, ClientRecord> clients;

    public TokenAuthenticator(Map<String, ClientRecord> clients) {
        if (clients == null) {
            throw new IllegalArgumentException("clients registry must not be null");
        }
        this.clients = Map.copyOf(clients);
    }

    @Override
    public AuthResult authenticate(McpClientIdentity identity) {
        if (identity == null) {
            log.warn("Authentication attempt with null identity");
            return AuthResult.denied("Identity is required");
        }

        String clientId = identity.clientId();
        if (clientId == null || clientId.isBlank()) {
            log.warn("Authentication attempt with missing client ID");
            return AuthResult.denied(AUTH_FAILED);
        }

        ClientRecord record = clients.get(clientId);
        if (record == null) {
            log.warn("Authentication attempt for unknown client: {}", clientId);
            return AuthResult.denied(AUTH_FAILED);
        }

        String token = identity.token();
        if (token == null || token.isBlank()) {
            log.warn("Authentication attempt with missing token for client: {}", clientId);
            return AuthResult.denied(AUTH_FAILED);
        }

        // Stored hashes must be 64 lowercase hex characters to match, because HexFormat.of() emits
        // lowercase and the comparison below is byte-exact.
        String tokenHash = sha256Hex(token);
        // MessageDigest.isEqual does not stop at the first differing byte, so response time does
        // not reveal how much of the hash matched.
        if (!MessageDigest.isEqual(
                tokenHash.getBytes(StandardCharsets.UTF_8),
                record.tokenHash().getBytes(StandardCharsets.UTF_8))) {
            log.warn("Authentication failed for client: {} - token mismatch", clientId);
            return AuthResult.denied(AUTH_FAILED);
        }

        log.debug("Authentication successful for client: {} with roles: {}", clientId, record.roles());
        return AuthResult.allowed(clientId, record.roles());
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest of the UTF-8 input; a null input
     * throws NullPointerException.
     */
    static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return HEX.formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }
}
