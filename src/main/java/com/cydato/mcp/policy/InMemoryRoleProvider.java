package com.cydato.mcp.policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link RoleProvider} backed by a static, in-memory role assignment map.
 *
 * <p>Role assignments are configured at construction time using a builder-style API.
 * This provider is suitable for development, testing, and environments where
 * role definitions are managed via configuration files or environment variables.
 *
 * <p>Supports exact principal matching (e.g., "user:alice") and wildcard
 * patterns for bulk assignment (e.g., "user:*" assigns a role to all principals
 * starting with "user:").
 *
 * <p>Example usage:
 * <pre>{@code
 * RoleProvider provider = InMemoryRoleProvider.builder()
 *     .assign("user:alice", "admin", "operator")
 *     .assign("user:bob", "viewer")
 *     .assign("service:*", "service")
 *     .build();
 * }</pre>
 */
public class InMemoryRoleProvider implements RoleProvider {

  private final Map<String, Set<String>> exactMappings;
  private final Map<String, Set<String>> patternMappings;

  private InMemoryRoleProvider(Map<String, Set<String>> exactMappings,
                                 Map<String, Set<String>> patternMappings) {
    this.exactMappings = Map.copyOf(exactMappings);
    this.patternMappings = Map.copyOf(patternMappings);
  }

  @Override
  public Set<String> resolveRoles(String principalId) {
    Set<String> roles = exactMappings.get(principalId);
    if (roles != null) {
      return roles;
    }

    Set<String> resolved = new LinkedHashSet<>();
    for (var entry : patternMappings.entrySet()) {
      if (PatternBasedPolicy.matchesGlob(entry.getKey(), principalId)) {
        resolved.addAll(entry.getValue());
      }
    }
    return Collections.unmodifiableSet(resolved);
  }

  /**
   * Creates a new builder for constructing an InMemoryRoleProvider.
   *
   * @return a new builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for constructing role assignment configurations.
   */
  public static class Builder {
    private final Map<String, Set<String>> exact = new LinkedHashMap<>();
    private final Map<String, Set<String>> patterns = new LinkedHashMap<>();

    /**
     * Assigns one or more roles to a principal. If the principal ID contains
     * a wildcard ('*'), it is treated as a pattern.
     *
     * @param principalIdOrPattern exact principal ID or glob pattern
     * @param roles                the roles to assign
     * @return this builder for chaining
     */
    public Builder assign(String principalIdOrPattern, String... roles) {
      Set<String> roleSet = Set.copyOf(Arrays.asList(roles));
      if (principalIdOrPattern.contains("*")) {
        patterns.put(principalIdOrPattern, roleSet);
      } else {
        exact.put(principalIdOrPattern, roleSet);
      }
      return this;
    }

    /**
     * Builds an immutable InMemoryRoleProvider.
     *
     * @return the configured provider
     */
    public InMemoryRoleProvider build() {
      return new InMemoryRoleProvider(exact, patterns);
    }
  }
}
