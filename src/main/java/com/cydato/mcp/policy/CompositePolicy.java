package com.cydato.mcp.policy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates multiple {@link AccessPolicy} instances in sequence.
 *
 * <p>The first policy to <b>deny</b> the request immediately stops evaluation
 * and returns the denial. Policies are evaluated in the order they are provided.
 *
 * <p>If no policy denies the request, the result is <b>allow</b>. If the policy
 * list is empty, all requests are allowed.
 *
 * <p>Example usage:
 * <pre>{@code
 * AccessPolicy composite = new CompositePolicy(List.of(
 *     new PatternBasedPolicy(rules),
 *     RbacPolicy.builder()
 *         .roleProvider(roleProvider)
 *         .grantRole("admin", "*:*")
 *         .toolPermissions(toolMapping)
 *         .build()
 * ));
 * }</pre>
 */
public class CompositePolicy implements AccessPolicy {

  private static final Logger log = LoggerFactory.getLogger(CompositePolicy.class);

  private final List<AccessPolicy> policies;

  /**
   * Creates a new composite policy from the given list of policies.
   * The list is defensively copied.
   *
   * @param policies the policies to evaluate in order
   */
  public CompositePolicy(List<AccessPolicy> policies) {
    this.policies = List.copyOf(policies);
  }

  /**
   * Evaluates all sub-policies in order and returns the first denial,
   * or allow if all policies allow.
   */
  @Override
  public PolicyDecision evaluate(AccessRequest request) {
    log.debug("Evaluating composite policy with {} sub-policies for graph='{}', tool='{}'",
        policies.size(), request.graphId(), request.toolName());

    for (AccessPolicy policy : policies) {
      PolicyDecision decision = policy.evaluate(request);
      if (!decision.allowed()) {
        log.info("Composite policy DENY from {}: {}", policy.getClass().getSimpleName(), decision.reason());
        return decision;
      }
    }

    log.info("Composite policy ALLOW: all {} sub-policies allowed", policies.size());
    return PolicyDecision.allow();
  }
}
