package com.cydato.mcp.policy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates access based on role-based access control.
 *
 * <p>This policy determines whether a caller is allowed to invoke a specific
 * MCP tool by checking if any of the caller's resolved roles grant the
 * required permission for that tool.
 *
 * <p>Evaluation flow:
 * <ol>
 *   <li>Resolve the principal ID from the request (graphId or caller identity)</li>
 *   <li>Look up the caller's roles via the {@link RoleProvider}</li>
 *   <li>Determine the required permission for the tool via {@link ToolPermissionMapping}</li>
 *   <li>Check if any role grants the required permission</li>
 * </ol>
 *
 * <p>If the caller has no roles, or no role grants the required permission,
 * access is denied. This is the "deny by default" posture.
 *
 * <p>Role-to-permission mappings are provided at construction time. Example:
 * <pre>
 * RbacPolicy.builder()
 *   .roleProvider(InMemoryRoleProvider.builder()
 *       .assign("user:alice", "admin")
 *       .assign("user:bob", "viewer")
 *       .build())
 *   .grantRole("admin", "*:*")
 *   .grantRole("viewer", "tool:list_datasources")
 *   .toolPermissions(toolMapping)
 *   .build();
 * </pre>
 *
 * @see RoleProvider
 * @see ToolPermissionMapping
 * @see Permission
 */
public class RbacPolicy implements AccessPolicy {

  private static final Logger log = LoggerFactory.getLogger(RbacPolicy.class);

  private final RoleProvider roleProvider;
  private final Map<String, Set<Permission>> rolePermissions;
  private final ToolPermissionMapping toolPermissionMapping;

  /**
   * Creates a new RbacPolicy.
   *
   * @param roleProvider         resolves principal roles
   * @param rolePermissions      maps role names to their granted permissions
   * @param toolPermissionMapping maps tool names to required permissions
   */
  public RbacPolicy(RoleProvider roleProvider,
                     Map<String, Set<Permission>> rolePermissions,
                     ToolPermissionMapping toolPermissionMapping) {
    this.roleProvider = roleProvider;
    this.rolePermissions = Map.copyOf(rolePermissions);
    this.toolPermissionMapping = toolPermissionMapping;
  }

  @Override
  public PolicyDecision evaluate(AccessRequest request) {
    String principalId = resolvePrincipalId(request);
    Set<String> roles = roleProvider.resolveRoles(principalId);

    if (roles.isEmpty()) {
      String reason = String.format("Principal '%s' has no roles assigned", principalId);
      log.info("DENY: {}", reason);
      return PolicyDecision.deny(reason);
    }

    Permission required = toolPermissionMapping.requiredPermission(request.toolName());
    log.debug("Tool '{}' requires permission '{}'", request.toolName(), required);

    for (String role : roles) {
      Set<Permission> granted = rolePermissions.getOrDefault(role, Set.of());
      for (Permission p : granted) {
        if (p.grants(required)) {
          log.info("ALLOW: principal='{}' role='{}' grants '{}' for tool '{}'",
              principalId, role, p, request.toolName());
          return PolicyDecision.allow();
        }
      }
    }

    String reason = String.format(
        "Principal '%s' with roles %s lacks permission '%s' for tool '%s'",
        principalId, roles, required, request.toolName());
    log.info("DENY: {}", reason);
    return PolicyDecision.deny(reason);
  }

  /**
   * Resolves the principal ID from the access request. Checks for an explicit
   * principal in the callerRoles list (as a "principal:X" hint), otherwise
   * falls back to the graphId.
   *
   * <p>In the MCP flow, the graphId represents the flow graph making
   * the call. For RBAC purposes, the principal ID defaults to the graphId,
   * but can be overridden by placing a "principal:" entry first in callerRoles
   * during the access request.
   */
  private String resolvePrincipalId(AccessRequest request) {
    if (request.callerRoles() != null && !request.callerRoles().isEmpty()) {
      String first = request.callerRoles().getFirst();
      if (first.startsWith("principal:")) {
        return first.substring("principal:".length());
      }
    }
    return request.graphId();
  }

  /**
   * Creates a new builder for constructing an RbacPolicy.
   *
   * @return a new builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for constructing an {@link RbacPolicy}.
   */
  public static class Builder {
    private RoleProvider roleProvider;
    private final Map<String, Set<Permission>> rolePermissions = new LinkedHashMap<>();
    private ToolPermissionMapping toolPermissionMapping;

    /**
     * Sets the role provider for resolving principal roles.
     *
     * @param roleProvider the role provider
     * @return this builder
     */
    public Builder roleProvider(RoleProvider roleProvider) {
      this.roleProvider = roleProvider;
      return this;
    }

    /**
     * Grants one or more permissions to a role, replacing any earlier grant for it.
     *
     * @param role        the role name
     * @param permissions permission strings in "resource:action" format
     * @return this builder
     */
    public Builder grantRole(String role, String... permissions) {
      Set<Permission> perms = new LinkedHashSet<>();
      for (String p : permissions) {
        perms.add(Permission.parse(p));
      }
      rolePermissions.put(role, Collections.unmodifiableSet(perms));
      return this;
    }

    /**
     * Sets the tool-to-permission mapping.
     *
     * @param mapping the mapping
     * @return this builder
     */
    public Builder toolPermissions(ToolPermissionMapping mapping) {
      this.toolPermissionMapping = mapping;
      return this;
    }

    /**
     * Builds the RbacPolicy.
     *
     * @return the configured instance
     * @throws NullPointerException if required fields are missing
     */
    public RbacPolicy build() {
      Objects.requireNonNull(roleProvider, "roleProvider is required");
      Objects.requireNonNull(toolPermissionMapping, "toolPermissionMapping is required");
      return new RbacPolicy(roleProvider, rolePermissions, toolPermissionMapping);
    }
  }
}
