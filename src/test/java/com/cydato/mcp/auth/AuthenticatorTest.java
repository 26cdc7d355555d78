/*
 * Checks that TokenAuthenticator admits a client only when the SHA-256 hash of its token matches
 * the hash stored for its client id, returning that client's roles, and that NoOpAuthenticator
 * admits every caller as anonymous.
 */
package com.cydato.mcp.auth;

import com.cydato.mcp.auth.McpAuthenticator.AuthResult;
import com.cydato.mcp.auth.TokenAuthenticator.ClientRecord;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AuthenticatorTest {

    private static McpClientIdentity identity(String clientId, String token) {
        return new McpClientIdentity(clientId, token, "python", Map.of());
    }

    @Test
    void tokenAuthenticatorAcceptsOnlyTheTokenMatchingTheStoredHash() throws Exception {
        // The stored hash is the lowercase hex of SHA-256 over the token's UTF-8 bytes, which is
        // what HexFormat.of() produces.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("s3cret".getBytes(StandardCharsets.UTF_8)));
        TokenAuthenticator auth = new TokenAuthenticator(
                Map.of("graph-a", new ClientRecord(hash, List.of("reader", "writer"))));

        // A success carries the client id and its roles, with a null reason.
        assertEquals(new AuthResult(true, "graph-a", List.of("reader", "writer"), null),
                auth.authenticate(identity("graph-a", "s3cret")));

        // Wrong token, unknown client and missing token give the same reason.
        AuthResult denied = AuthResult.denied("Authentication failed");
        assertEquals(denied, auth.authenticate(identity("graph-a", "s3cret2")));
        // The right token under an unknown client id is still refused.
        assertEquals(denied, auth.authenticate(identity("graph-b", "s3cret")));
        assertEquals(denied, auth.authenticate(identity("graph-a", null)));
        // A null identity is refused; only the flag is checked here, not the reason.
        assertFalse(auth.authenticate(null).authenticated());
    }

    @Test
    void noOpAuthenticatorLetsAnyoneInAsAnonymous() {
        NoOpAuthenticator auth = new NoOpAuthenticator();
        AuthResult anonymous = AuthResult.allowed("anonymous", List.of());
        assertEquals(anonymous, auth.authenticate(identity("whoever", null)));
        // Even a null identity comes back as anonymous with no roles.
        assertEquals(anonymous, auth.authenticate(null));
    }
}
