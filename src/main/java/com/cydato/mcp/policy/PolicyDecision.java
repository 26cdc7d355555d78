package com.cydato.mcp.policy;

/**
 * The outcome of an {@link AccessPolicy} evaluation: allowed, or denied with a reason.
 *
 * @param allowed whether the request may proceed
 * @param reason  why the request was denied; null when allowed
 */
public record PolicyDecision(boolean allowed, String reason) {

  public static PolicyDecision allow() {
    return new PolicyDecision(true, null);
  }

  public static PolicyDecision deny(String reason) {
    return new PolicyDecision(false, reason);
  }
}
