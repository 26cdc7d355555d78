package com.cydato.common.namespace;

import java.util.List;
import java.util.Set;

/**
 * One namespace ACL rule.
 *
 * @param subject       the subject it applies to, such as {@code role:admin}, or {@code *}
 * @param namespace     the namespace it applies to; blank or {@code *} for every namespace
 * @param resource      the kind of resource it guards
 * @param resourceNames the resource names it covers; empty (or holding {@code *}) for all
 * @param verbs         the actions it covers
 * @param effect        allow or deny
 * @param priority      higher priorities win
 */
public record AclRule(
    String subject,
    String namespace,
    AclResource resource,
    List<String> resourceNames,
    Set<AclVerb> verbs,
    Effect effect,
    int priority
) {

  public enum Effect { ALLOW, DENY }

  public AclRule {
    resourceNames = resourceNames != null ? List.copyOf(resourceNames) : List.of();
    verbs = verbs != null ? Set.copyOf(verbs) : Set.of();
  }

  boolean appliesTo(List<String> subjects, String ns, AclResource res, String resourceName,
                    AclVerb verb) {
    return ("*".equals(subject) || subjects.contains(subject))
        && (namespace == null || namespace.isBlank() || "*".equals(namespace)
            || namespace.equals(ns))
        && resource == res
        && (resourceNames.isEmpty() || resourceNames.contains("*")
            || resourceNames.contains(resourceName))
        && verbs.contains(verb);
  }
}
