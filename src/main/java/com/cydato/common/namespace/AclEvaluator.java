package com.cydato.common.namespace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides namespace ACL requests: among the rules that apply, the one of highest priority
 * decides, a DENY winning a tie. When no rule applies, the request is denied unless
 * default-deny is turned off.
 */
public class AclEvaluator {

  private final List<AclRule> rules = new CopyOnWriteArrayList<>();
  private volatile boolean defaultDeny = true;

  public void setDefaultDeny(boolean defaultDeny) {
    this.defaultDeny = defaultDeny;
  }

  public void addRule(AclRule rule) {
    rules.add(rule);
  }

  public int ruleCount() {
    return rules.size();
  }

  public AclDecision evaluate(List<String> subjects, String namespace, AclResource resource,
                              String resourceName, AclVerb verb) {
    AclRule winner = null;
    for (AclRule rule : rules) {
      if (!rule.appliesTo(subjects, namespace, resource, resourceName, verb)) {
        continue;
      }
      if (winner == null || rule.priority() > winner.priority()
          || (rule.priority() == winner.priority() && rule.effect() == AclRule.Effect.DENY)) {
        winner = rule;
      }
    }
    if (winner == null) {
      return new AclDecision(!defaultDeny,
          "no ACL rule grants %s on %s '%s' in namespace '%s' to %s"
              .formatted(verb, resource, resourceName, namespace, subjects));
    }
    return new AclDecision(winner.effect() == AclRule.Effect.ALLOW,
        "%s by rule for subject '%s' (priority %d)"
            .formatted(winner.effect(), winner.subject(), winner.priority()));
  }

  /**
   * The outcome of an evaluation.
   */
  public record AclDecision(boolean allowed, String reason) { }
}
