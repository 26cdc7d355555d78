package com.cydato.mcp.policy;

/**
 * An immutable permission expressed as a resource:action pair.
 *
 * <p>Permission strings follow the format {@code resource:action}, where
 * both components support the wildcard {@code *} to match any value:
 * <ul>
 *   <li>{@code tool:search_code} — specific tool</li>
 *   <li>{@code tool:*} — all tools (wildcard action)</li>
 *   <li>{@code *:execute} — any resource with execute action</li>
 *   <li>{@code *:*} — full access</li>
 * </ul>
 *
 * <p>Wildcards on the granting side grant broader access; for example,
 * {@code tool:*} grants any specific {@code tool:X} permission.
 */
public record Permission(String resource, String action) {

  /**
   * Parses a permission string in {@code resource:action} format.
   *
   * @param value the permission string to parse
   * @return the parsed permission
   * @throws IllegalArgumentException if the format is invalid
   */
  public static Permission parse(String value) {
    int colon = value.indexOf(':');
    if (colon <= 0 || colon == value.length() - 1) {
      throw new IllegalArgumentException(
          "Permission must be in 'resource:action' format, got: " + value);
    }
    return new Permission(value.substring(0, colon), value.substring(colon + 1));
  }

  /**
   * Tests whether this permission (the grant) covers the required permission.
   * A {@code *} in the grant matches any value.
   *
   * @param required the permission being checked
   * @return true if this grant satisfies the requirement
   */
  public boolean grants(Permission required) {
    boolean resourceMatch = "*".equals(resource) || resource.equals(required.resource);
    boolean actionMatch = "*".equals(action) || action.equals(required.action);
    return resourceMatch && actionMatch;
  }

  @Override
  public String toString() {
    return resource + ":" + action;
  }
}
