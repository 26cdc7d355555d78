/*
 * Builds each policy type by hand and evaluates AccessRequests from one helper. In these requests
 * the graph id stands as the principal. The tests cover RBAC wildcard grants through a
 * tool-to-permission mapping, glob principal assignment, rule order in PatternBasedPolicy, and
 * CompositePolicy stopping once a policy denies.
 */
package com.cydato.mcp.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.mcp.policy.PatternBasedPolicy.PolicyRule;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The rules RBAC, pattern, composite and namespace ACL decisions rest on.
 */
class PolicyRulesTest {

  private static AccessRequest request(String graphId, String tool, String environment) {
    // The last argument is an empty list, so any roles come only from the policy's role provider.
    return new AccessRequest(graphId, tool, environment, List.of());
  }

  @Test
  void wildcardGrantsCoverOnlyTheirOwnSide() {
    // "deploy" maps to tool:deploy and "job.*" to job:execute. "tool:*" then covers any action on
    // tool, and "*:execute" covers execute on any resource. So ops may deploy but not run jobs,
    // and runner the reverse.
    RbacPolicy rbac = RbacPolicy.builder()
        .roleProvider(InMemoryRoleProvider.builder().assign("ops", "ops").assign("runner", "runner").build())
        .grantRole("ops", "tool:*")
        .grantRole("runner", "*:execute")
        .toolPermissions(ToolPermissionMapping.builder()
            .map("deploy", "tool:deploy")
            .map("job.*", "job:execute")
            .build())
        .build();

    assertTrue(rbac.evaluate(request("ops", "deploy", "prod")).allowed());
    assertFalse(rbac.evaluate(request("ops", "job.run", "prod")).allowed());
    assertTrue(rbac.evaluate(request("runner", "job.run", "prod")).allowed());
    assertFalse(rbac.evaluate(request("runner", "deploy", "prod")).allowed());
  }

  @Test
  void globPrincipalsMatchWholeIdAndExactWins() {
    // A glob must match the whole id, which is why "xsvc-batch" gets nothing. "svc-x-admin"
    // matches both globs and gets both roles. "svc-admin" also matches both globs, but its exact
    // entry replaces them, giving only root.
    InMemoryRoleProvider roles = InMemoryRoleProvider.builder()
        .assign("svc-*", "service")
        .assign("*-admin", "admin")
        .assign("svc-admin", "root")
        .build();

    assertEquals(Set.of("service"), roles.resolveRoles("svc-batch"));
    assertEquals(Set.of("service", "admin"), roles.resolveRoles("svc-x-admin"));
    assertEquals(Set.of("root"), roles.resolveRoles("svc-admin"));
    assertEquals(Set.of(), roles.resolveRoles("xsvc-batch"));
  }

  @Test
  void patternRulesFirstMatchDeniedBeforeAllowedAndEnvironment() {
    // Arguments are principal glob, allowed tools, denied tools and environments. An empty or null
    // environment list applies in dev too. A rule is skipped unless principal, tool and
    // environment all match. So etl-1 is denied orders.drop by rule one's deny list even though
    // rule two would allow it, and deployer in staging passes over rule two (wrong tool) and rule
    // three (wrong environment).
    PatternBasedPolicy policy = new PatternBasedPolicy(List.of(
        new PolicyRule("etl-*", List.of("*"), List.of("*.drop"), List.of()),
        new PolicyRule("*", List.of("*.drop"), List.of(), null),
        new PolicyRule("deployer", List.of("deploy"), List.of(), List.of("production"))));

    assertTrue(policy.evaluate(request("etl-1", "orders.read", "dev")).allowed());
    assertFalse(policy.evaluate(request("etl-1", "orders.drop", "dev")).allowed());
    assertTrue(policy.evaluate(request("report", "orders.drop", "dev")).allowed());
    assertTrue(policy.evaluate(request("deployer", "deploy", "production")).allowed());
    PolicyDecision staging = policy.evaluate(request("deployer", "deploy", "staging"));
    assertFalse(staging.allowed());
    assertTrue(staging.reason().startsWith("No matching rule"), staging.reason());
  }

  @Test
  void compositeStopsAtFirstDeny() {
    AtomicInteger laterCalls = new AtomicInteger();
    // The first policy allows only orders.* tools. The second always allows and counts how often
    // it is consulted.
    CompositePolicy composite = new CompositePolicy(List.of(
        new PatternBasedPolicy(List.of(new PolicyRule("*", List.of("orders.*"), List.of(), null))),
        r -> {
          laterCalls.incrementAndGet();
          return PolicyDecision.allow();
        }));

    PolicyDecision denied = composite.evaluate(request("g1", "admin.drop", "dev"));
    assertFalse(denied.allowed());
    assertTrue(denied.reason().startsWith("No matching rule"), denied.reason());
    // After the first policy denies, the later policy is never called.
    assertEquals(0, laterCalls.get());

    assertTrue(composite.evaluate(request("g1", "orders.read", "dev")).allowed());
    // An allow from the first policy moves on to the next one, whose allow makes the result.
    assertEquals(1, laterCalls.get());
  }
}
