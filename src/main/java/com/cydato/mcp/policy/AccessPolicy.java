package com.cydato.mcp.policy;

/**
 * Strategy interface for evaluating whether a tool invocation is allowed.
 *
 * <p>This is the core abstraction of the policy engine. Implementations should be
 * stateless and thread-safe — all request-specific data is carried in the
 * {@link AccessRequest} parameter.
 *
 * <p>Built-in implementations:
 * <ul>
 *   <li>{@link PatternBasedPolicy} — glob-based allow/deny rules (no external deps)</li>
 *   <li>{@link RbacPolicy} — role-based access control with pluggable role providers</li>
 * </ul>
 *
 * @see AccessRequest
 * @see PolicyDecision
 */
public interface AccessPolicy {

  /**
   * Evaluates whether the given request should be allowed or denied.
   *
   * @param request the access request to evaluate, never null
   * @return a decision indicating allow or deny with an optional reason
   */
  PolicyDecision evaluate(AccessRequest request);
}
