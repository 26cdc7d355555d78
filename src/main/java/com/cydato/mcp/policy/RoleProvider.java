package com.cydato.mcp.policy;

import java.util.Set;

/**
 * Resolves a subject's identifier to a set of role names.
 */
public interface RoleProvider {

    /**
     * Gives the role names for one subject identifier.
     */
    Set<String> resolveRoles(String subject);
}
