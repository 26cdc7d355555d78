/*
 * Builds whole servers from YAML and sends one tools/call request straight to handleMessage,
 * reading back only the error code. Servers come from McpConfigLoader and McpServerMain.create,
 * except in the JDBC case, which uses McpServer.builder with a registry built by hand. The
 * transport wraps empty streams, so nothing real is read or written. Role-provider settings are
 * appended to COMMON with two-space indentation so they nest under rbac.
 */
package com.cydato.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.mcp.config.McpConfigLoader;
import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.connector.DatabaseConnector;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.transport.StdioTransport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RBAC built by RbacPolicyFactory with each role provider, as tools/call sees it: a permitted
 * caller gets a result, another -32010, a directory that is down -32040.
 */
class AccessPolicyCallTest {

    /** orders.write needs tool:write through a tool-permissions pattern, orders.read the default. */
    private static final String COMMON = """
            tools:
              - {name: orders.read, type: database, adapter-config: {jdbc-url: "jdbc:mem:orders"}}
              - {name: orders.write, type: database, adapter-config: {jdbc-url: "jdbc:mem:orders"}}
            rbac:
              enabled: true
              roles: {writer: ["tool:*"], reader: ["tool:read"]}
              tool-permissions: {"*.write": "tool:write"}
              default-permission: "tool:read"
            """;

    /**
     * Parses each request's text into a JsonRpcMessage.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JUnit gives each test a fresh directory for the config and principals files written there.
     */
    @TempDir
    Path dir;

    @Test
    void inlineProviderPicksPrincipalThenGraphId() throws Exception {
        McpServer server = start(load(COMMON + """
                  role-provider: {type: inline}
                  principals: {"alice": [writer], "agent-*": [reader]}
                """));

        // alice's principalId is used instead of the graphId. Her writer role holds tool:*, which
        // covers the tool:write that "*.write" maps orders.write to.
        assertEquals(0, code(call(server, "orders.write",
                "{\"principalId\":\"alice\",\"graphId\":\"mallory\"}")));
        // With no principalId, graphId "agent-9" is the principal. It matches "agent-*" and gets
        // reader, and orders.read, having no mapping, needs the default tool:read.
        assertEquals(0, code(call(server, "orders.read", "{\"graphId\":\"agent-9\"}")));
        assertEquals(-32010, code(call(server, "orders.write", "{\"graphId\":\"agent-9\"}")));
        // "mallory" matches no principal entry, so even the default read permission is refused.
        assertEquals(-32010, code(call(server, "orders.read", "{\"graphId\":\"mallory\"}")));
    }

    @Test
    void fileProviderReadsJsonPrincipals() throws Exception {
        // Principals go in a JSON object under "principals", and the file's path is formatted into
        // the YAML.
        Path principals = Files.writeString(dir.resolve("principals.json"),
                "{\"principals\": {\"alice\": [\"writer\"], \"bob\": [\"reader\"]}}");
        McpServer server = start(load(COMMON + """
                  role-provider: {type: file, config: {path: "%s"}}
                """.formatted(principals)));

        assertEquals(0, code(call(server, "orders.write", "{\"principalId\":\"alice\"}")));
        assertEquals(-32010, code(call(server, "orders.write", "{\"principalId\":\"bob\"}")));
    }

    @Test
    void jdbcProviderOnlyWithDataSource() throws Exception {
        // With type jdbc, plain create throws, and its message names createWithDataSource, since
        // YAML alone cannot supply a DataSource.
        McpServerConfig.RbacConfig rbac = load(COMMON + "  role-provider: {type: jdbc}\n").getRbac();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> RbacPolicyFactory.create(rbac));
        assertTrue(e.getMessage().contains("createWithDataSource"), e.getMessage());

        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the setup connection
        // closes, so the provider still finds the table.
        ds.setURL("jdbc:h2:mem:rbac_call;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection()) {
            // No JDBC settings are given in the YAML, yet the provider finds alice's and bob's
            // roles in this table and these columns, as the results below show.
            c.createStatement().execute("""
                    CREATE TABLE principal_roles (principal_id VARCHAR(255) NOT NULL,
                                                  role_name VARCHAR(255) NOT NULL);
                    INSERT INTO principal_roles VALUES ('alice', 'writer'), ('bob', 'reader');
                    """);
        }
        VersionedToolRegistry registry = new VersionedToolRegistry();
        // Built by hand because McpServer.builder takes a registry directly instead of reading
        // tools from the YAML.
        registry.register(new ToolAdapter(new DatabaseConnector("orders.write", null, "jdbc:mem:orders"),
                new ToolDescriptor("orders.write", "1.0.0", null, Map.of())));
        McpServer server = McpServer.builder()
                .registry(registry)
                .policy(RbacPolicyFactory.createWithDataSource(rbac, ds))
                .transport(transport())
                .build();

        assertEquals(0, code(call(server, "orders.write", "{\"principalId\":\"alice\"}")));
        assertEquals(-32010, code(call(server, "orders.write", "{\"principalId\":\"bob\"}")));
    }

    @Test
    void ldapProviderGivesMemberOfGroupsAndBackendDownWhenStopped() throws Exception {
        // This test owns its own directory because it stops it halfway through.
        InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        dirConfig.setSchema(null);
        dirConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(dirConfig);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: person", "uid: alice",
                "memberOf: cn=writer,ou=groups,dc=example,dc=com");
        directory.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: person", "uid: bob",
                "memberOf: cn=reader,ou=groups,dc=example,dc=com");
        directory.startListening();
        try {
            // The base DN points searches at ou=people, where both users live.
            McpServer server = start(load(COMMON + """
                      role-provider:
                        type: ldap
                        config: {url: "ldap://localhost:%d", base-dn: "ou=people,dc=example,dc=com"}
                    """.formatted(directory.getListenPort())));

            assertEquals(0, code(call(server, "orders.write", "{\"principalId\":\"alice\"}")));
            assertEquals(-32010, code(call(server, "orders.write", "{\"principalId\":\"bob\"}")));

            // With the directory stopped, the same allowed call fails with -32040 rather than
            // -32010, so a backend outage is reported apart from a denial.
            directory.shutDown(true);
            assertEquals(-32040, code(call(server, "orders.write", "{\"principalId\":\"alice\"}")));
        } finally {
            // Also reached when an assertion fails, so the listener never outlives the test.
            directory.shutDown(true);
        }
    }

    @Test
    void namespaceAclTakesNoRolesTheClientListsItself() throws Exception {
        // No rbac block here. The namespace ACL grants execute to subject "role:admin" or
        // "client:g1".
        McpServer server = start(load("""
                tools:
                  - {name: orders.read, type: database, adapter-config: {jdbc-url: "jdbc:mem:orders"}}
                namespace-acl:
                  enabled: true
                  rules:
                    - {subject: "role:admin", namespace: "*", resource: tools, verbs: [execute], effect: allow}
                    - {subject: "client:g1", namespace: "*", resource: tools, verbs: [execute], effect: allow}
                """));

        assertEquals(0, code(call(server, "orders.read", "{\"graphId\":\"g1\"}")));
        // "admin" in the request's own callerRoles does not meet "role:admin", so g2 is refused.
        assertEquals(-32010, code(call(server, "orders.read", "{\"graphId\":\"g2\",\"callerRoles\":[\"admin\"]}")));
    }

    private McpServerConfig load(String yaml) throws Exception {
        // Each load writes a new temporary file inside the test's directory.
        Path file = Files.writeString(Files.createTempFile(dir, "cfg", ".yaml"), yaml);
        return McpConfigLoader.loadFromFile(file);
    }

    private static McpServer start(McpServerConfig config) {
        return McpServerMain.create(config, transport());
    }

    private static StdioTransport transport() {
        return new StdioTransport(InputStream.nullInputStream(), OutputStream.nullOutputStream());
    }

    private static JsonRpcMessage call(McpServer server, String tool, String meta) throws Exception {
        // Arguments are always a "table" of "orders". The meta text is inserted as raw JSON for
        // _meta.
        return server.handleMessage(MAPPER.readValue("""
                {"jsonrpc":"2.0","id":1,"method":"tools/call","params":{"name":"%s",
                 "arguments":{"table":"orders"},"_meta":%s}}""".formatted(tool, meta), JsonRpcMessage.class));
    }

    /** 0 for a result, else the JSON-RPC error code. */
    private static int code(JsonRpcMessage response) {
        // The code is read through Number, so any integer type the map holds is accepted.
        return response.getError() == null ? 0 : ((Number) response.getError().get("code")).intValue();
    }
}
