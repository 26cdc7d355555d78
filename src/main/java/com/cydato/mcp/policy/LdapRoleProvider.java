package com.cydato.mcp.policy;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RoleProvider} that resolves roles from an LDAP or Active Directory
 * directory server.
 *
 * <p>Queries the directory using JNDI with a configurable base DN, search filter,
 * and role attribute name. Uses {@code memberOf} by default (standard for Active
 * Directory).
 *
 * <h3>Active Directory example:</h3>
 * <pre>{@code
 * LdapRoleProvider provider = LdapRoleProvider.builder()
 *     .url("ldap://dc.corp.example:389")
 *     .baseDn("DC=corp,DC=example")
 *     .bindDn("CN=svc,DC=corp,DC=example")
 *     .bindPassword("secret")
 *     .principalAttribute("sAMAccountName")
 *     .roleAttribute("memberOf")
 *     .rolePrefix("")
 *     .build();
 * }</pre>
 *
 * <h3>OpenLDAP example:</h3>
 * <pre>{@code
 * LdapRoleProvider provider = LdapRoleProvider.builder()
 *     .url("ldap://ldap.corp.example:389")
 *     .baseDn("ou=people,dc=corp,dc=example")
 *     .principalAttribute("uid")
 *     .roleAttribute("memberOf")
 *     .build();
 * }</pre>
 *
 * <p><b>Note:</b> This provider does not pool LDAP connections. For production
 * use with high request rates, wrap role resolution in a caching layer.
 */
public class LdapRoleProvider implements RoleProvider {

  private static final Logger log = LoggerFactory.getLogger(LdapRoleProvider.class);

  private final String url;
  private final String baseDn;
  private final String bindDn;
  private final String bindPassword;
  private final String principalAttribute;
  private final String roleAttribute;
  private final String rolePrefix;

  private LdapRoleProvider(Builder builder) {
    this.url = Objects.requireNonNull(builder.url, "LDAP url is required");
    this.baseDn = Objects.requireNonNull(builder.baseDn, "baseDn is required");
    this.bindDn = builder.bindDn;
    this.bindPassword = builder.bindPassword;
    this.principalAttribute = builder.principalAttribute;
    this.roleAttribute = builder.roleAttribute;
    this.rolePrefix = builder.rolePrefix;
  }

  @Override
  public Set<String> resolveRoles(String principalId) {
    log.debug("Resolving roles for principal '{}' from LDAP {}", principalId, url);

    try {
      DirContext ctx = createContext();
      try {
        return searchRoles(ctx, principalId);
      } finally {
        ctx.close();
      }
    } catch (NamingException e) {
      log.error("LDAP role resolution failed for principal '{}': {}", principalId, e.getMessage());
      throw new BackendUnavailableException("LDAP",
          "LDAP role resolution failed for principal '" + principalId + "': " + e.getMessage(), e);
    }
  }

  private DirContext createContext() throws NamingException {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, url);

    if (bindDn != null && bindPassword != null) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, bindDn);
      env.put(Context.SECURITY_CREDENTIALS, bindPassword);
    } else {
      env.put(Context.SECURITY_AUTHENTICATION, "none");
    }

    return new InitialDirContext(env);
  }

  private Set<String> searchRoles(DirContext ctx, String principalId) throws NamingException {
    String filter = "(" + principalAttribute + "=" + escapeLdapFilter(principalId) + ")";

    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(new String[]{roleAttribute});

    NamingEnumeration<SearchResult> results = ctx.search(baseDn, filter, controls);

    Set<String> roles = new LinkedHashSet<>();
    while (results.hasMore()) {
      SearchResult result = results.next();
      Attribute roleAttr = result.getAttributes().get(roleAttribute);
      if (roleAttr != null) {
        NamingEnumeration<?> values = roleAttr.getAll();
        while (values.hasMore()) {
          String value = values.next().toString();
          roles.add(extractRoleName(value));
        }
      }
    }

    log.debug("Resolved {} role(s) for principal '{}': {}", roles.size(), principalId, roles);
    return Collections.unmodifiableSet(roles);
  }

  private String extractRoleName(String value) {
    // memberOf values are DNs like "CN=RoleName,OU=Groups,DC=corp,DC=example"
    // Extract the CN value
    if (value.contains(",") && value.toLowerCase(Locale.ROOT).startsWith("cn=")) {
      value = value.substring(3, value.indexOf(','));
    }

    if (rolePrefix != null && !rolePrefix.isEmpty() && !value.startsWith(rolePrefix)) {
      value = rolePrefix + value;
    }

    return value;
  }

  static String escapeLdapFilter(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\' -> sb.append("\\5c");
        case '*' -> sb.append("\\2a");
        case '(' -> sb.append("\\28");
        case ')' -> sb.append("\\29");
        case '\0' -> sb.append("\\00");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Creates a new builder for constructing an LdapRoleProvider.
   *
   * @return a new builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for constructing an {@link LdapRoleProvider}.
   */
  public static class Builder {
    private String url;
    private String baseDn;
    private String bindDn;
    private String bindPassword;
    private String principalAttribute = "uid";
    private String roleAttribute = "memberOf";
    private String rolePrefix = "";

    /**
     * Sets the LDAP server URL (e.g., {@code ldap://dc.corp.example:389}).
     *
     * @param url the LDAP server URL
     * @return this builder
     */
    public Builder url(String url) {
      this.url = url;
      return this;
    }

    /**
     * Sets the base DN for the directory search.
     *
     * @param baseDn the base distinguished name
     * @return this builder
     */
    public Builder baseDn(String baseDn) {
      this.baseDn = baseDn;
      return this;
    }

    /**
     * Sets the bind DN for authentication. If both bindDn and bindPassword
     * are provided, simple authentication is used. Otherwise, anonymous
     * bind is attempted.
     *
     * @param bindDn the bind DN (e.g., {@code CN=svc,DC=corp,DC=example})
     * @return this builder
     */
    public Builder bindDn(String bindDn) {
      this.bindDn = bindDn;
      return this;
    }

    /**
     * Sets the bind password for simple authentication.
     *
     * @param bindPassword the bind password
     * @return this builder
     */
    public Builder bindPassword(String bindPassword) {
      this.bindPassword = bindPassword;
      return this;
    }

    /**
     * Sets the attribute used to identify the principal in search filters.
     * Default: {@code uid}. For Active Directory, use {@code sAMAccountName}.
     *
     * @param principalAttribute the principal attribute name
     * @return this builder
     */
    public Builder principalAttribute(String principalAttribute) {
      this.principalAttribute = principalAttribute;
      return this;
    }

    /**
     * Sets the attribute containing role membership. Default: {@code memberOf}.
     *
     * @param roleAttribute the role attribute name
     * @return this builder
     */
    public Builder roleAttribute(String roleAttribute) {
      this.roleAttribute = roleAttribute;
      return this;
    }

    /**
     * Sets an optional prefix to prepend to extracted role names.
     * Useful when LDAP group DNs need a transformation prefix.
     * Default: empty string (no prefix).
     *
     * @param rolePrefix the prefix to prepend
     * @return this builder
     */
    public Builder rolePrefix(String rolePrefix) {
      this.rolePrefix = rolePrefix;
      return this;
    }

    /**
     * Builds the LdapRoleProvider.
     *
     * @return the configured instance
     */
    public LdapRoleProvider build() {
      return new LdapRoleProvider(this);
    }
  }
}
