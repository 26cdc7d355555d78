/*
 * Builds namespace ACL policies from configured rules through AclPolicyFactory and checks which
 * rule decides a tool call, then how the default-deny flag treats calls that no rule matches.
 * Every rule names the subject client:g1 and the Execute verb. The outcomes show that a request
 * for graph g1 meets these rules and a request for g2 meets none.
 */
package com.cydato.mcp.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.policy.AccessRequest;
import com.cydato.mcp.policy.NamespaceAclPolicy;
import com.cydato.mcp.policy.PolicyDecision;

import java.util.List;

import org.junit.jupiter.api.Test;

class AclPolicyFactoryTest {

    /**
     * With no tools given, the resource list is empty, and the first rule in the test relies on
     * that to cover every tool.
     */
    private static McpServerConfig.AclRuleConfig rule(String effect, int priority, String... tools) {
        McpServerConfig.AclRuleConfig rule = new McpServerConfig.AclRuleConfig();
        rule.setSubject("client:g1");
        rule.setResourceNames(List.of(tools));
        rule.setVerbs(List.of("Execute"));
        rule.setEffect(effect);
        rule.setPriority(priority);
        return rule;
    }

    private static PolicyDecision evaluate(NamespaceAclPolicy policy, String graph, String tool) {
        return policy.evaluate(new AccessRequest(graph, tool, "dev", List.of()));
    }

    @Test
    void higherPriorityRuleDecidesAndNoRuleFollowsDefaultDeny() {
        McpServerConfig.NamespaceAclConfig config = new McpServerConfig.NamespaceAclConfig();
        config.setRules(List.of(
                rule("allow", -1),                            // auto priority 0, every tool
                rule("deny", -1, "orders.drop", "orders.read"), // auto priority 10
                rule("ALLOW", 20, "orders.read")));
        NamespaceAclPolicy policy = AclPolicyFactory.create(config);

        assertTrue(evaluate(policy, "g1", "orders.list").allowed());
        PolicyDecision drop = evaluate(policy, "g1", "orders.drop");
        assertFalse(drop.allowed());
        assertTrue(drop.reason().startsWith("Namespace ACL: DENY"), drop.reason());
        // orders.read is denied by the priority-10 rule but allowed by the priority-20 one, so the
        // higher priority decides.
        assertTrue(evaluate(policy, "g1", "orders.read").allowed());
        assertFalse(evaluate(policy, "g2", "orders.list").allowed());

        // With default deny off, the unmatched g2 call goes through while the matching deny for g1
        // still holds, so the flag changes the unmatched case but not a matched deny.
        config.setDefaultDeny(false);
        policy = AclPolicyFactory.create(config);
        assertTrue(evaluate(policy, "g2", "orders.list").allowed());
        assertFalse(evaluate(policy, "g1", "orders.drop").allowed());
    }
}
