/*
 * Converts namespace ACL configuration into an AclEvaluator and wraps it in a NamespaceAclPolicy.
 * create delegates to createEvaluator. That method sets the default-deny flag, turns each
 * configured rule into an AclRule through toAclRule, adds the rules in configuration order, and
 * logs the ALLOW and DENY counts. toAclRule checks the subject and verbs, parses resource, verbs
 * and effect, and fills in a priority when none was given. A rule that fails the explicit checks
 * throws IllegalArgumentException, and no evaluator is returned.
 */
package com.cydato.mcp.server;

import com.cydato.common.namespace.AclEvaluator;
import com.cydato.common.namespace.AclResource;
import com.cydato.common.namespace.AclRule;
import com.cydato.common.namespace.AclVerb;
import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.policy.NamespaceAclPolicy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link NamespaceAclPolicy} instances from configuration.
 *
 * <p>Converts {@link McpServerConfig.AclRuleConfig} records into
 * {@link AclRule} domain objects and assembles them into an
 * {@link AclEvaluator} instance wrapped by {@link NamespaceAclPolicy}.
 */
public final class AclPolicyFactory {

    private static final Logger log = LoggerFactory.getLogger(AclPolicyFactory.class);

    private AclPolicyFactory() {}

    /**
     * Builds a NamespaceAclPolicy from the given configuration.
     *
     * @param aclConfig the ACL configuration
     * @return a configured NamespaceAclPolicy instance
     */
    public static NamespaceAclPolicy create(McpServerConfig.NamespaceAclConfig aclConfig) {
        // The rule count in the log comes from the evaluator after all rules are added, so it
        // matches what was actually loaded.
        AclEvaluator evaluator = createEvaluator(aclConfig);
        log.info("Namespace ACL policy created: {} rule(s), default-deny={}",
            evaluator.ruleCount(), aclConfig.isDefaultDeny());
        return new NamespaceAclPolicy(evaluator);
    }

    /**
     * Creates a bare AclEvaluator from configuration.
     *
     * @param aclConfig the ACL configuration
     * @return a configured AclEvaluator
     */
    public static AclEvaluator createEvaluator(McpServerConfig.NamespaceAclConfig aclConfig) {
        AclEvaluator evaluator = new AclEvaluator();
        evaluator.setDefaultDeny(aclConfig.isDefaultDeny());
        // These counters feed only the log line below and take no part in evaluation.
        int allowCount = 0;
        int denyCount = 0;

        for (McpServerConfig.AclRuleConfig ruleConfig : aclConfig.getRules()) {
            AclRule rule = toAclRule(ruleConfig);
            evaluator.addRule(rule);
            // Any effect other than ALLOW is counted as a deny rule.
            if (rule.effect() == AclRule.Effect.ALLOW) allowCount++;
            else denyCount++;
        }

        log.info("ACL evaluator configured: {} ALLOW rule(s), {} DENY rule(s)", allowCount, denyCount);
        return evaluator;
    }

    private static AclRule toAclRule(McpServerConfig.AclRuleConfig config) {
        // The null test comes first so isBlank is never called on null, and a subject made only of
        // whitespace is rejected as well.
        if (config.getSubject() == null || config.getSubject().isBlank()) {
            throw new IllegalArgumentException("Namespace ACL rule requires a non-blank 'subject'");
        }
        // A rule with an empty verb list is rejected, so every rule added carries at least one
        // verb.
        if (config.getVerbs().isEmpty()) {
            throw new IllegalArgumentException("Namespace ACL rule for subject '"
                + config.getSubject() + "' requires at least one verb");
        }

        String subject = config.getSubject();
        String namespace = config.getNamespace();
        AclResource resource = AclResource.parse(config.getResource());
        List<String> resourceNames = config.getResourceNames();
        Set<AclVerb> verbs = parseVerbs(config.getVerbs());
        // Upper-casing lets configuration write "deny" or "Allow". A name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        AclRule.Effect effect = AclRule.Effect.valueOf(config.getEffect().toUpperCase());
        int priority = config.getPriority();
        // A negative priority means none was configured. For example, -1 with effect DENY becomes
        // 10, and -1 with ALLOW becomes 0. A configured value of zero or more is kept as given.
        if (priority < 0) {
            // Auto-assign: DENY rules get 10, ALLOW rules get 0
            priority = effect == AclRule.Effect.DENY ? 10 : 0;
        }

        return new AclRule(subject, namespace, resource, resourceNames, verbs, effect, priority);
    }

    private static Set<AclVerb> parseVerbs(List<String> verbStrings) {
        // LinkedHashSet keeps the configured order and drops strings that parse to the same verb,
        // so ["read", "read"] yields one entry.
        Set<AclVerb> verbs = new LinkedHashSet<>();
        for (String v : verbStrings) {
            verbs.add(AclVerb.parse(v));
        }
        return verbs;
    }
}
