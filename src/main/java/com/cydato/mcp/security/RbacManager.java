package com.cydato.mcp.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role-Based Access Control manager for the MCP gateway.
 *
 * <p>Supports direct permission grants, role-based assignment, permission TTL
 * (time-to-live) with automatic expiry, and runtime cleanup of expired permissions.
 */
public class RbacManager {

    private static final Logger log = LoggerFactory.getLogger(RbacManager.class);

    private final Map<String, Set<Permission>> agentPermissions = new ConcurrentHashMap<>();
    private final Map<String, Set<Permission>> roles = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> agentRoles = new ConcurrentHashMap<>();
    /**
     * Only TTL grants have an entry here. A permission without one never expires.
     */
    private final Map<String, Map<Permission, Long>> permissionExpiry = new ConcurrentHashMap<>();

    /**
     * Grants a permission directly to an agent.
     *
     * @param agentName  the agent name (must not be null or blank)
     * @param permission the permission to grant (must not be null)
     */
    public void grant(String agentName, Permission permission) {
        validateAgentAndPermission(agentName, permission);
        agentPermissions
                .computeIfAbsent(agentName, k -> ConcurrentHashMap.newKeySet())
                .add(permission);
        log.info("Granted {} {} to agent '{}'", permission.action(), permission.resource(), agentName);
    }

    /**
     * Grants a time-limited permission to an agent.
     *
     * @param agentName  the agent name
     * @param permission the permission to grant
     * @param ttlMs      the time-to-live in milliseconds (must be positive)
     */
    public void grantWithTtl(String agentName, Permission permission, long ttlMs) {
        validateAgentAndPermission(agentName, permission);
        if (ttlMs <= 0) {
            throw new IllegalArgumentException("TTL must be positive, got: " + ttlMs);
        }
        // grant does not touch permissionExpiry. A later plain grant of the same permission
        // therefore keeps an earlier TTL, and a TTL grant on a permanent permission makes it
        // expire. Example: ttlMs 60000 at time 1,000,000 stores 1,060,000. A ttlMs near
        // Long.MAX_VALUE overflows to a negative expiry and reads as already expired.
        grant(agentName, permission);
        permissionExpiry
                .computeIfAbsent(agentName, k -> new ConcurrentHashMap<>())
                .put(permission, System.currentTimeMillis() + ttlMs);
        log.info("Granted {} {} to agent '{}' with TTL {}ms",
                permission.action(), permission.resource(), agentName, ttlMs);
    }

    /**
     * Revokes a permission from an agent.
     *
     * @param agentName  the agent name
     * @param permission the permission to revoke
     */
    public void revoke(String agentName, Permission permission) {
        if (agentName == null || permission == null) {
            return;
        }
        Set<Permission> permissions = agentPermissions.get(agentName);
        if (permissions != null) {
            boolean removed = permissions.remove(permission);
            if (removed) {
                log.info("Revoked {} {} from agent '{}'",
                        permission.action(), permission.resource(), agentName);
            }
        }
        // The expiry is cleared as well, so a later plain grant of this permission is permanent.
        // Roles are left untouched.
        Map<Permission, Long> expiry = permissionExpiry.get(agentName);
        if (expiry != null) {
            expiry.remove(permission);
        }
    }

    /**
     * Checks whether an agent is allowed a specific permission, considering
     * both direct permissions and role-based permissions.
     *
     * @param agentName  the agent name
     * @param permission the permission to check
     * @return true if the agent has the permission
     */
    public boolean isAllowed(String agentName, Permission permission) {
        // Null arguments deny instead of throwing.
        if (agentName == null || permission == null) {
            return false;
        }

        // Check direct permissions
        Set<Permission> permissions = agentPermissions.get(agentName);
        if (permissions != null) {
            for (Permission held : permissions) {
                if (held.equals(permission) || held.implies(permission)) {
                    // isExpired may remove from this concurrent key set during the loop, which its
                    // iterator tolerates. An expired match is skipped and the loop goes on, so
                    // another held permission such as ADMIN can still allow.
                    if (!isExpired(agentName, held)) {
                        return true;
                    }
                }
            }
        }

        // Check role-based permissions
        Set<String> assignedRoles = agentRoles.get(agentName);
        // Role permissions have no expiry and are checked only after direct grants fail.
        if (assignedRoles != null) {
            for (String role : assignedRoles) {
                Set<Permission> rolePerms = roles.get(role);
                if (rolePerms != null) {
                    for (Permission rolePerm : rolePerms) {
                        if (rolePerm.equals(permission) || rolePerm.implies(permission)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Convenience method: checks if an agent can execute a specific tool.
     *
     * @param agentName the agent name
     * @param toolName  the tool name
     * @return true if the agent can execute the tool
     */
    public boolean canExecuteTool(String agentName, String toolName) {
        return isAllowed(agentName, Permission.execute(toolName));
    }

    /**
     * Defines a role with a set of permissions.
     *
     * @param roleName    the role name
     * @param permissions the set of permissions for this role
     */
    public void defineRole(String roleName, Set<Permission> permissions) {
        if (roleName == null || roleName.isBlank()) {
            throw new IllegalArgumentException("Role name must not be null or blank");
        }
        if (permissions == null) {
            throw new IllegalArgumentException("permissions must not be null");
        }
        // The permissions are copied into a concurrent set, so later changes to the caller's set
        // do not affect the role. Redefining a name replaces its permissions for every agent
        // already assigned that role.
        Set<Permission> roleSet = ConcurrentHashMap.newKeySet();
        roleSet.addAll(permissions);
        roles.put(roleName, roleSet);
        log.info("Defined role '{}' with {} permissions", roleName, permissions.size());
    }

    /**
     * Assigns a role to an agent.
     *
     * @param agentName the agent name
     * @param roleName  the role name
     */
    public void assignRole(String agentName, String roleName) {
        if (agentName == null || agentName.isBlank()) {
            throw new IllegalArgumentException("agentName must not be null or blank");
        }
        if (roleName == null || roleName.isBlank()) {
            throw new IllegalArgumentException("roleName must not be null or blank");
        }
        // The role must already be defined at assignment time.
        if (!roles.containsKey(roleName)) {
            throw new IllegalArgumentException("Role '%s' is not defined".formatted(roleName));
        }
        agentRoles
                .computeIfAbsent(agentName, k -> ConcurrentHashMap.newKeySet())
                .add(roleName);
        log.info("Assigned role '{}' to agent '{}'", roleName, agentName);
    }

    /**
     * Removes a role from an agent.
     *
     * @param agentName the agent name
     * @param roleName  the role name
     */
    public void removeRole(String agentName, String roleName) {
        // Null arguments are ignored.
        if (agentName == null || roleName == null) {
            return;
        }
        Set<String> assignedRoles = agentRoles.get(agentName);
        if (assignedRoles != null) {
            boolean removed = assignedRoles.remove(roleName);
            if (removed) {
                log.info("Removed role '{}' from agent '{}'", roleName, agentName);
            }
        }
    }

    /**
     * Scans all agent permissions and removes expired ones.
     *
     * @return the number of expired permissions removed
     */
    public int cleanupExpired() {
        int cleaned = 0;
        for (Map.Entry<String, Map<Permission, Long>> entry : permissionExpiry.entrySet()) {
            String agent = entry.getKey();
            Map<Permission, Long> expiryMap = entry.getValue();
            // Agents with no permission set are skipped, and their expiry entries stay.
            Set<Permission> permissions = agentPermissions.get(agent);
            if (permissions == null) {
                continue;
            }
            // Expired entries are collected first and removed afterwards.
            List<Permission> expired = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map.Entry<Permission, Long> pe : expiryMap.entrySet()) {
                if (now > pe.getValue()) {
                    expired.add(pe.getKey());
                }
            }
            for (Permission p : expired) {
                permissions.remove(p);
                expiryMap.remove(p);
                log.info("Cleaned up expired permission {} {} for agent '{}'",
                        p.action(), p.resource(), agent);
                cleaned++;
            }
        }
        return cleaned;
    }

    /**
     * Checks if a permission has expired.
     */
    private boolean isExpired(String agentName, Permission permission) {
        Map<Permission, Long> expiry = permissionExpiry.get(agentName);
        if (expiry == null) {
            return false;
        }
        Long expiresAt = expiry.get(permission);
        if (expiresAt == null) {
            return false;
        }
        // The comparison is strict, so the permission still holds at exactly expiresAt. Once
        // expired it is removed from both maps here, so cleanupExpired will not count it again.
        if (System.currentTimeMillis() > expiresAt) {
            // Lazily clean up
            Set<Permission> permissions = agentPermissions.get(agentName);
            if (permissions != null) {
                permissions.remove(permission);
            }
            expiry.remove(permission);
            log.info("Permission {} {} expired for agent '{}'",
                    permission.action(), permission.resource(), agentName);
            return true;
        }
        return false;
    }

    /**
     * Only the grant methods validate. revoke and isAllowed return quietly on null instead.
     */
    private void validateAgentAndPermission(String agentName, Permission permission) {
        if (agentName == null || agentName.isBlank()) {
            throw new IllegalArgumentException("agentName must not be null or blank");
        }
        if (permission == null) {
            throw new IllegalArgumentException("permission must not be null");
        }
    }
}
