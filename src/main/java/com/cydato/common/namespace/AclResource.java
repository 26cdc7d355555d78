package com.cydato.common.namespace;

import java.util.Locale;

/**
 * Kinds of resource an ACL rule can guard.
 */
public enum AclResource {
  TOOLS;

  /**
   * Parses a resource name in any case.
   *
   * @throws IllegalArgumentException for an unknown name
   */
  public static AclResource parse(String value) {
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }
}
