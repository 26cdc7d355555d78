package com.cydato.common.namespace;

import java.util.Locale;

/**
 * Actions an ACL rule can allow or deny.
 */
public enum AclVerb {
  EXECUTE;

  /**
   * Parses a verb name in any case.
   *
   * @throws IllegalArgumentException for an unknown name
   */
  public static AclVerb parse(String value) {
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }
}
