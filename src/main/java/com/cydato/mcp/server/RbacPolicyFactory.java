/*
 * Builds an RbacPolicy from RBAC configuration in three steps: build a role provider for the
 * configured type, parse each role's permission strings into sets, and build a tool-to-permission
 * mapping with a default. create handles the inline, file and ldap provider types and rejects jdbc
 * and unknown types with IllegalArgumentException. createWithDataSource takes a DataSource from
 * the caller and builds a JDBC provider instead. Both entry points share the role and tool-mapping
 * helpers, so they validate roles the same way. The class keeps no state beyond its logger and
 * cannot be instantiated.
 */
package com.cydato.mcp.server;

import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.policy.FileRoleProvider;
import com.cydato.mcp.policy.InMemoryRoleProvider;
import com.cydato.mcp.policy.JdbcRoleProvider;
import com.cydato.mcp.policy.LdapRoleProvider;
import com.cydato.mcp.policy.Permission;
import com.cydato.mcp.policy.RbacPolicy;
import com.cydato.mcp.policy.RoleProvider;
import com.cydato.mcp.policy.ToolPermissionMapping;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that constructs an {@link RbacPolicy} from {@link McpServerConfig.RbacConfig}.
 *
 * <p>Supports role-provider types: {@code inline}, {@code file}, {@code jdbc}, and {@code ldap}.
 */
public final class RbacPolicyFactory {

    private static final Logger log = LoggerFactory.getLogger(RbacPolicyFactory.class);

    private RbacPolicyFactory() {}

    /**
     * Builds an {@link RbacPolicy} from the given RBAC configuration.
     *
     * @param rbacConfig the RBAC configuration
     * @return a fully constructed RbacPolicy
     * @throws IllegalArgumentException if the configuration is invalid
     */
    public static RbacPolicy create(McpServerConfig.RbacConfig rbacConfig) {
        // The provider is built first, so an unknown type or a missing provider setting fails
        // before the roles map is checked or any permission string is parsed.
        RoleProvider roleProvider = createRoleProvider(rbacConfig);
        Map<String, Set<Permission>> rolePermissions = buildRolePermissions(rbacConfig);
        ToolPermissionMapping toolMapping = buildToolPermissionMapping(rbacConfig);

        // The tool-mapping count comes from the raw config map, not from the built
        // ToolPermissionMapping.
        log.info("RBAC policy created: provider={}, {} role(s), {} tool mapping(s), default-permission={}",
                rbacConfig.getRoleProvider().getType(),
                rolePermissions.size(),
                rbacConfig.getToolPermissions().size(),
                rbacConfig.getDefaultPermission());

        return new RbacPolicy(roleProvider, rolePermissions, toolMapping);
    }

    private static RoleProvider createRoleProvider(McpServerConfig.RbacConfig rbacConfig) {
        McpServerConfig.RoleProviderConfig providerConfig = rbacConfig.getRoleProvider();
        String type = providerConfig.getType();

        // Matching is exact and case-sensitive, so "LDAP" falls to the default branch. A null type
        // makes the String switch throw NullPointerException rather than the
        // IllegalArgumentException below.
        return switch (type) {
            case "inline" -> createInlineProvider(rbacConfig);
            case "file" -> createFileProvider(providerConfig);
            case "jdbc" -> createJdbcProvider(providerConfig);
            case "ldap" -> createLdapProvider(providerConfig);
            default -> throw new IllegalArgumentException(
                    "Unknown role-provider type: '" + type + "'. Supported: inline, file, jdbc, ldap");
        };
    }

    private static RoleProvider createInlineProvider(McpServerConfig.RbacConfig rbacConfig) {
        Map<String, List<String>> principals = rbacConfig.getPrincipals();
        // Only the inline type reads the principals map; the other provider types ignore it.
        if (principals.isEmpty()) {
            throw new IllegalArgumentException(
                    "RBAC role-provider type 'inline' requires a non-empty 'principals' map");
        }

        InMemoryRoleProvider.Builder builder = InMemoryRoleProvider.builder();
        for (Map.Entry<String, List<String>> entry : principals.entrySet()) {
            // Each principal's role list is turned into an array for the builder's varargs assign,
            // so a principal listed with ["admin", "reader"] gets both roles.
            builder.assign(entry.getKey(), entry.getValue().toArray(String[]::new));
        }

        log.debug("Inline role provider: {} principal mapping(s)", principals.size());
        return builder.build();
    }

    private static RoleProvider createFileProvider(McpServerConfig.RoleProviderConfig providerConfig) {
        Map<String, Object> cfg = providerConfig.getConfig();
        // A value that is not a String fails this cast with ClassCastException. requireString
        // instead accepts any value through toString.
        String path = (String) cfg.get("path");
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException(
                    "RBAC role-provider type 'file' requires 'config.path'");
        }

        log.debug("File role provider: path={}", path);
        return new FileRoleProvider(Path.of(path));
    }

    /**
     * This always throws, so create can never return a JDBC-backed policy. Only
     * createWithDataSource builds one, because it bypasses this switch.
     */
    private static RoleProvider createJdbcProvider(McpServerConfig.RoleProviderConfig providerConfig) {
        // JdbcRoleProvider requires a live DataSource that cannot be constructed from YAML alone.
        throw new IllegalArgumentException(
                "RBAC role-provider type 'jdbc' requires a DataSource that cannot be created "
                + "from YAML configuration alone. Use RbacPolicyFactory.createWithDataSource() "
                + "or configure the DataSource externally.");
    }

    private static RoleProvider createLdapProvider(McpServerConfig.RoleProviderConfig providerConfig) {
        Map<String, Object> cfg = providerConfig.getConfig();

        // Only url and base-dn are mandatory. Every other LDAP setting below is optional, and the
        // builder keeps its own default when a key is absent.
        String url = requireString(cfg, "url", "ldap");
        String baseDn = requireString(cfg, "base-dn", "ldap");

        LdapRoleProvider.Builder builder = LdapRoleProvider.builder()
                .url(url)
                .baseDn(baseDn);

        // containsKey is true even when the key maps to null, so an empty YAML value still calls
        // the setter, passing null.
        if (cfg.containsKey("bind-dn")) {
            builder.bindDn((String) cfg.get("bind-dn"));
        }
        if (cfg.containsKey("bind-password")) {
            builder.bindPassword((String) cfg.get("bind-password"));
        }
        if (cfg.containsKey("principal-attribute")) {
            builder.principalAttribute((String) cfg.get("principal-attribute"));
        }
        if (cfg.containsKey("role-attribute")) {
            builder.roleAttribute((String) cfg.get("role-attribute"));
        }
        if (cfg.containsKey("role-prefix")) {
            builder.rolePrefix((String) cfg.get("role-prefix"));
        }

        log.debug("LDAP role provider: url={}, baseDn={}", url, baseDn);
        return builder.build();
    }

    /**
     * Both entry points call this, so every policy needs at least one role. An invalid permission
     * string propagates whatever Permission.parse throws and aborts the whole build.
     */
    private static Map<String, Set<Permission>> buildRolePermissions(McpServerConfig.RbacConfig rbacConfig) {
        Map<String, List<String>> roles = rbacConfig.getRoles();
        if (roles.isEmpty()) {
            throw new IllegalArgumentException(
                    "RBAC config requires a non-empty 'roles' map defining role → permissions");
        }

        Map<String, Set<Permission>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : roles.entrySet()) {
            // The LinkedHashSet keeps config order and collapses permissions that Permission
            // treats as equal, so listing the same string twice yields one entry.
            Set<Permission> perms = new LinkedHashSet<>();
            for (String permStr : entry.getValue()) {
                perms.add(Permission.parse(permStr));
            }
            // Each role's set is read-only, but the returned outer map is a mutable LinkedHashMap
            // in config order.
            result.put(entry.getKey(), Collections.unmodifiableSet(perms));
        }
        return result;
    }

    private static ToolPermissionMapping buildToolPermissionMapping(McpServerConfig.RbacConfig rbacConfig) {
        ToolPermissionMapping.Builder builder = ToolPermissionMapping.builder();

        // Tool names and permission strings go to the builder unchanged; any interpretation or
        // validation happens in ToolPermissionMapping.
        for (Map.Entry<String, String> entry : rbacConfig.getToolPermissions().entrySet()) {
            builder.map(entry.getKey(), entry.getValue());
        }

        // The configured default is always passed, even when there are no tool entries.
        builder.defaultPermission(rbacConfig.getDefaultPermission());
        return builder.build();
    }

    /**
     * Creates an RbacPolicy with a pre-configured JDBC DataSource.
     * Use this when role resolution should be backed by a database query.
     *
     * @param rbacConfig the RBAC configuration
     * @param dataSource the JDBC DataSource to query
     * @return a fully constructed RbacPolicy
     */
    public static RbacPolicy createWithDataSource(
            McpServerConfig.RbacConfig rbacConfig, DataSource dataSource) {

        // The configured provider type is not checked here, so any type's config map is read for a
        // query.
        Map<String, Object> cfg = rbacConfig.getRoleProvider().getConfig();

        String query;
        // A query key that is present with a null value passes null to the builder instead of
        // falling back to the default.
        if (cfg.containsKey("query")) {
            query = (String) cfg.get("query");
        } else {
            // The default query expects one positional parameter and reads the role_name column of
            // principal_roles.
            query = "SELECT role_name FROM principal_roles WHERE principal_id = ?";
        }

        RoleProvider roleProvider = JdbcRoleProvider.builder()
                .dataSource(dataSource)
                .query(query)
                .build();

        Map<String, Set<Permission>> rolePermissions = buildRolePermissions(rbacConfig);
        ToolPermissionMapping toolMapping = buildToolPermissionMapping(rbacConfig);

        log.info("RBAC policy created with JDBC provider: {} role(s), {} tool mapping(s)",
                rolePermissions.size(), rbacConfig.getToolPermissions().size());

        return new RbacPolicy(roleProvider, rolePermissions, toolMapping);
    }

    /**
     * The value is converted with toString, so a non-String such as an Integer 389 is accepted as
     * "389". A missing, null or whitespace-only value throws, naming both the key and the provider
     * type.
     */
    private static String requireString(Map<String, Object> cfg, String key, String providerType) {
        Object value = cfg.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new IllegalArgumentException(
                    "RBAC role-provider type '" + providerType + "' requires 'config." + key + "'");
        }
        return value.toString();
    }
}
