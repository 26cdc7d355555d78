package com.cydato.mcp.policy;

import com.cydato.common.namespace.AclEvaluator;
import com.cydato.common.namespace.AclResource;
import com.cydato.common.namespace.AclVerb;
import com.cydato.common.namespace.NamespaceContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AccessPolicy} backed by a {@link com.cydato.common.namespace.AclEvaluator}
 * that reads the current {@link NamespaceContext} to scope ACL
 * evaluation to the calling tenant's namespace.
 *
 * <p>This policy is the bridge between the namespace-scoped ACL system and the
 * MCP gateway's tool access control. It:
 * <ol>
 *   <li>Reads the active namespace from {@link NamespaceContext}</li>
 *   <li>Builds principal keys from the caller's graphId and roles</li>
 *   <li>Delegates to {@link com.cydato.common.namespace.AclEvaluator}
 *       with the tool name as the resource and EXECUTE as the verb</li>
 * </ol>
 *
 * <p>Subjects are prefixed to distinguish principal types:
 * <ul>
 *   <li>{@code client:GRAPH_ID} — particular flow graph making the call</li>
 *   <li>{@code principal:USER} — explicit user identity (from RBAC roles)</li>
 *   <li>{@code role:ROLE} — role-based grants from the RoleProvider</li>
 * </ul>
 *
 * @see AccessPolicy
 * @see PatternBasedPolicy
 * @see NamespaceContext
 */
public class NamespaceAclPolicy implements AccessPolicy {

  private static final Logger log = LoggerFactory.getLogger(NamespaceAclPolicy.class);

  private final AclEvaluator evaluator;

  /**
   * Creates a namespace-aware ACL policy from the given evaluator.
   *
   * @param evaluator the ACL evaluator to delegate to
   */
  public NamespaceAclPolicy(AclEvaluator evaluator) {
    this.evaluator = evaluator;
  }

  @Override
  public PolicyDecision evaluate(AccessRequest request) {
    String namespace = NamespaceContext.current();

    List<String> subjects = new ArrayList<>();
    subjects.add("client:" + request.graphId());

    if (request.callerRoles() != null) {
      for (String role : request.callerRoles()) {
        subjects.add(role.startsWith("role:") ? role : "role:" + role);
        subjects.add(role.startsWith("principal:") ? role : "principal:" + role);
      }
    }

    AclEvaluator.AclDecision decision = evaluator.evaluate(
        subjects, namespace,
        AclResource.TOOLS,
        request.toolName(),
        AclVerb.EXECUTE);

    if (decision.allowed()) {
      return PolicyDecision.allow();
    }

    log.info("Namespace ACL denied {} access to tool '{}' in namespace '{}': {}",
        request.graphId(), request.toolName(), namespace, decision.reason());

    return PolicyDecision.deny("Namespace ACL: " + decision.reason());
  }

  /**
   * Returns the underlying {@link AclEvaluator}.
   *
   * @return the evaluator
   */
  public AclEvaluator evaluator() {
    return evaluator;
  }
}
