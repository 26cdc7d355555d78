/*
 * Authenticator that admits every request as client "anonymous" with no roles, using the supplied
 * identity only to log its ID.
 */
package com.cydato.mcp.auth;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpAuthenticator implements McpAuthenticator {

    private static final Logger log = LoggerFactory.getLogger(NoOpAuthenticator.class);

    private final AtomicBoolean warningLogged = new AtomicBoolean(false);

    @Override
    public AuthResult authenticate(McpClientIdentity identity) {
        // compareAndSet lets exactly one call flip the flag, even across threads, so the warning
        // is logged once per instance.
        if (warningLogged.compareAndSet(false, true)) {
            log.warn("NoOpAuthenticator is active - all requests are permitted without authentication. "
                    + "Do NOT use this in production.");
        }
        log.debug("NoOpAuthenticator: permitting client '{}' without authentication",
                identity != null ? identity.clientId() : "null");
        return AuthResult.allowed("anonymous", List.of());
    }
}
