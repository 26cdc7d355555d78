/*
 * Starts one in-memory LDAP directory for the whole class, on a loopback port the system picks
 * because port 0 is requested. It seeds entries whose memberOf values and uid characters each
 * drive one test. Each test points a fresh LdapRoleProvider builder at that port. The JDBC case
 * needs no server, only an empty H2 database.
 */
package com.cydato.mcp.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Set;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LdapRoleProvider against an in-memory UnboundID directory, and JdbcRoleProvider's error path
 * against H2.
 */
class DirectoryRoleProviderTest {

  private static InMemoryDirectoryServer directory;

  @BeforeAll
  static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking in UnboundID, so person entries may carry memberOf.
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
        "ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    // One value is a full DN and one is a plain name. The test expects "ldap-Ops" taken from the
    // CN, and "ldap-legacy" kept as it is, because it already starts with the prefix.
    directory.add("dn: uid=alice,dc=example,dc=com", "objectClass: person", "uid: alice",
        "memberOf: CN=Ops,OU=Groups,DC=example,DC=com", "memberOf: ldap-legacy");
    // The uid holds "(", a filter special character, so this entry resolves only if the principal
    // id is escaped before it goes into the search filter.
    directory.add("dn: uid=x(y,dc=example,dc=com", "objectClass: person", "uid: x(y",
        "memberOf: cn=reader,ou=groups,dc=example,dc=com");
    directory.startListening();
  }

  @AfterAll
  static void stopDirectory() {
    // Passing true also closes client connections that are still open.
    directory.shutDown(true);
  }

  private static LdapRoleProvider.Builder ldap() {
    return LdapRoleProvider.builder()
        .url("ldap://localhost:" + directory.getListenPort())
        .baseDn("dc=example,dc=com");
  }

  @Test
  void principalIdIsEscapedInTheFilter() {
    LdapRoleProvider provider = ldap().build();

    // Unescaped, "*" would be a presence filter matching every uid. Escaped, it matches no entry
    // and gives an empty set.
    assertEquals(Set.of(), provider.resolveRoles("*"));
    assertEquals(Set.of("reader"), provider.resolveRoles("x(y"));
  }

  @Test
  void cnIsExtractedAndPrefixAddedOnce() {
    assertEquals(Set.of("ldap-Ops", "ldap-legacy"), ldap().rolePrefix("ldap-").build().resolveRoles("alice"));
  }

  @Test
  void jdbcQueryErrorIsBackendUnavailable() {
    JdbcDataSource ds = new JdbcDataSource();
    // The in-memory database has no tables, so the role query fails and the provider must turn the
    // SQL error into BackendUnavailableException.
    ds.setURL("jdbc:h2:mem:no_roles_table");
    JdbcRoleProvider provider = JdbcRoleProvider.builder().dataSource(ds).build();

    BackendUnavailableException e = assertThrows(BackendUnavailableException.class,
        () -> provider.resolveRoles("alice"));
    assertEquals("JDBC", e.backend());
  }
}
