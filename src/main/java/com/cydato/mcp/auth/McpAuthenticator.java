/*
 * Contract for turning a client identity into an allow or deny decision; AuthResult carries the
 * outcome, the accepted client ID, its roles and a reason.
 */
package com.cydato.mcp.auth;

import java.util.List;

public interface McpAuthenticator {

    AuthResult authenticate(McpClientIdentity identity);

    record AuthResult(
            boolean authenticated,
            String clientId,
            List<String> roles,
            String reason
    ) {
        public AuthResult {
            if (roles == null) {
                roles = List.of();
            } else {
                roles = List.copyOf(roles);
            }
        }

        public static AuthResult allowed(String clientId, List<String> roles) {
            return new AuthResult(true, clientId, roles, null);
        }

        /**
         * A denied result always has a null client ID and no roles.
         */
        public static AuthResult denied(String reason) {
            return new AuthResult(false, null, List.of(), reason);
        }
    }
}
