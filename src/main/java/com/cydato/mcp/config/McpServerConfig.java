/*
 * Binds the server's YAML settings to mutable beans with getters and setters. Each nested static
 * class maps one section, and @JsonProperty binds the multi-word keys to their camelCase fields.
 * Fields start with defaults, so a key missing from the file keeps its default. McpServerMain
 * reads the server section to pick and size the transport, and the tools section to build
 * adapters. The remaining sections are passed whole to the server builder through fromConfig.
 */
package com.cydato.mcp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydato.mcp.policy.PatternBasedPolicy;
import com.cydato.mcp.vault.VaultConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The MCP server's YAML configuration, as read by {@link McpConfigLoader}. Keys are kebab-case.
 * Every section defaults to an empty, disabled one, so a partial file loads; {@code vault} may
 * stay null.
 */
public class McpServerConfig {

    /**
     * Sections start as empty objects so their getters return non-null for a file that omits them,
     * unless the file sets a section explicitly to null.
     */
    private ServerConfig server = new ServerConfig();
    /**
     * McpServerMain.create walks this list in order and registers one adapter per entry. An empty
     * list yields a server with no tools.
     */
    private List<ToolConfig> tools = new ArrayList<>();
    private List<PatternBasedPolicy.PolicyRule> policies = new ArrayList<>();
    private RbacConfig rbac = new RbacConfig();
    /**
     * The annotation binds the key namespace-acl to this camelCase field.
     */
    @JsonProperty("namespace-acl")
    private NamespaceAclConfig namespaceAcl = new NamespaceAclConfig();
    /**
     * No initializer, unlike the other sections, so callers must check getVault() for null.
     */
    private VaultConfig vault;
    private AuthConfig auth = new AuthConfig();

    public ServerConfig getServer() { return server; }
    public void setServer(ServerConfig server) { this.server = server; }
    public List<ToolConfig> getTools() { return tools; }
    public void setTools(List<ToolConfig> tools) { this.tools = tools; }
    public List<PatternBasedPolicy.PolicyRule> getPolicies() { return policies; }
    public void setPolicies(List<PatternBasedPolicy.PolicyRule> policies) { this.policies = policies; }
    public RbacConfig getRbac() { return rbac; }
    public void setRbac(RbacConfig rbac) { this.rbac = rbac; }
    public NamespaceAclConfig getNamespaceAcl() { return namespaceAcl; }
    public void setNamespaceAcl(NamespaceAclConfig namespaceAcl) { this.namespaceAcl = namespaceAcl; }
    public VaultConfig getVault() { return vault; }
    public void setVault(VaultConfig vault) { this.vault = vault; }
    public AuthConfig getAuth() { return auth; }
    public void setAuth(AuthConfig auth) { this.auth = auth; }

    /** {@code server}: identity and transport. */
    public static class ServerConfig {
        private String name = "streamflow-mcp";
        private String version = "1.0.0";
        /** {@code stdio} or {@code http}. */
        private String transport = "stdio";
        /** The HTTP transport's port; 0 takes a free one. */
        private int port = 8080;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getVersion() { return version; }
        public void setVersion(String version) { this.version = version; }
        /**
         * McpServerMain treats only "http", ignoring case, as the HTTP transport. Any other value,
         * null included, starts the stdio transport.
         */
        public String getTransport() { return transport; }
        public void setTransport(String transport) { this.transport = transport; }
        /**
         * Read only when the transport is HTTP, where it goes straight to the
         * StreamableHttpTransport constructor. A stdio server ignores it.
         */
        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }
    }

    /** One entry of {@code tools}. */
    public static class ToolConfig {
        /**
         * No default, so an entry without a name gives a null tool name to both the connector and
         * the ToolDescriptor.
         */
        private String name;
        /** {@code rest} or {@code database}. */
        private String type;
        private String description;
        /**
         * Used as the ToolDescriptor version for entries that leave it out.
         */
        private String version = "1.0.0";
        /**
         * Passed unchanged into ToolDescriptor as the JSON schema that clients see for this tool's
         * arguments.
         */
        @JsonProperty("input-schema")
        private Map<String, Object> inputSchema = new LinkedHashMap<>();
        /**
         * Read by McpServerMain.createTool. Rest tools use base-url and an optional headers map,
         * and database tools use jdbc-url. A base-url or jdbc-url that is not a string fails the
         * cast with ClassCastException at startup.
         */
        @JsonProperty("adapter-config")
        private Map<String, Object> adapterConfig = new LinkedHashMap<>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getVersion() { return version; }
        public void setVersion(String version) { this.version = version; }
        public Map<String, Object> getInputSchema() { return inputSchema; }
        public void setInputSchema(Map<String, Object> inputSchema) { this.inputSchema = inputSchema; }
        public Map<String, Object> getAdapterConfig() { return adapterConfig; }
        public void setAdapterConfig(Map<String, Object> adapterConfig) { this.adapterConfig = adapterConfig; }
    }

    /** {@code rbac}: role-based access control. */
    public static class RbacConfig {
        /**
         * False unless the file sets it, so a file without an rbac section leaves RBAC off.
         */
        private boolean enabled;
        @JsonProperty("role-provider")
        private RoleProviderConfig roleProvider = new RoleProviderConfig();
        /** Principal to roles, for the {@code inline} provider. */
        private Map<String, List<String>> principals = new LinkedHashMap<>();
        /** Role to permissions ({@code resource:action}). */
        private Map<String, List<String>> roles = new LinkedHashMap<>();
        /** Tool name or glob to the permission it needs. */
        @JsonProperty("tool-permissions")
        private Map<String, String> toolPermissions = new LinkedHashMap<>();
        /**
         * Defaults to the string *:execute, written in the same resource:action form as the role
         * permissions.
         */
        @JsonProperty("default-permission")
        private String defaultPermission = "*:execute";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public RoleProviderConfig getRoleProvider() { return roleProvider; }
        public void setRoleProvider(RoleProviderConfig roleProvider) { this.roleProvider = roleProvider; }
        public Map<String, List<String>> getPrincipals() { return principals; }
        public void setPrincipals(Map<String, List<String>> principals) { this.principals = principals; }
        public Map<String, List<String>> getRoles() { return roles; }
        public void setRoles(Map<String, List<String>> roles) { this.roles = roles; }
        public Map<String, String> getToolPermissions() { return toolPermissions; }
        public void setToolPermissions(Map<String, String> toolPermissions) { this.toolPermissions = toolPermissions; }
        public String getDefaultPermission() { return defaultPermission; }
        public void setDefaultPermission(String defaultPermission) { this.defaultPermission = defaultPermission; }
    }

    /** {@code rbac.role-provider}: {@code inline}, {@code file}, {@code jdbc} or {@code ldap}. */
    public static class RoleProviderConfig {
        private String type = "inline";
        /**
         * Provider-specific settings kept as raw YAML values. Nothing here checks their keys or
         * types.
         */
        private Map<String, Object> config = new LinkedHashMap<>();

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public Map<String, Object> getConfig() { return config; }
        public void setConfig(Map<String, Object> config) { this.config = config; }
    }

    /** {@code namespace-acl}: namespace-scoped access rules. */
    public static class NamespaceAclConfig {
        /**
         * False unless set, so namespace ACL rules stay off for files that do not mention them.
         */
        private boolean enabled;
        @JsonProperty("default-deny")
        private boolean defaultDeny = true;
        private List<AclRuleConfig> rules = new ArrayList<>();

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isDefaultDeny() { return defaultDeny; }
        public void setDefaultDeny(boolean defaultDeny) { this.defaultDeny = defaultDeny; }
        public List<AclRuleConfig> getRules() { return rules; }
        public void setRules(List<AclRuleConfig> rules) { this.rules = rules; }
    }

    /** One entry of {@code namespace-acl.rules}. */
    public static class AclRuleConfig {
        /**
         * AclRule.appliesTo matches this exactly against the request's subject list, or treats *
         * as any subject. A null subject therefore matches only if the request's subject list
         * contains null.
         */
        private String subject;
        /**
         * Null by default. AclRule treats a null, blank or * namespace as every namespace, so
         * leaving it out widens the rule.
         */
        private String namespace;
        /**
         * Kept as a string. AclResource.parse trims it and ignores case, so "tools" and " TOOLS "
         * name the same resource, and any name other than TOOLS throws IllegalArgumentException.
         */
        private String resource = "tools";
        /**
         * An empty list, which is the default, makes an AclRule cover every resource name, the
         * same as a list holding *.
         */
        @JsonProperty("resource-names")
        private List<String> resourceNames = new ArrayList<>();
        /**
         * Empty by default. An AclRule with no verbs matches no request, because appliesTo
         * requires verbs.contains(verb), so a rule must list its verbs to have any effect.
         */
        private List<String> verbs = new ArrayList<>();
        /**
         * Compared by AclEvaluator after conversion: at equal priority a DENY replaces an ALLOW
         * winner, whatever order the rules were added in.
         */
        private String effect = "allow";
        /** -1 means auto: DENY rules get 10, ALLOW rules 0. */
        private int priority = -1;

        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }
        public String getNamespace() { return namespace; }
        public void setNamespace(String namespace) { this.namespace = namespace; }
        public String getResource() { return resource; }
        public void setResource(String resource) { this.resource = resource; }
        public List<String> getResourceNames() { return resourceNames; }
        public void setResourceNames(List<String> resourceNames) { this.resourceNames = resourceNames; }
        public List<String> getVerbs() { return verbs; }
        public void setVerbs(List<String> verbs) { this.verbs = verbs; }
        public String getEffect() { return effect; }
        public void setEffect(String effect) { this.effect = effect; }
        /**
         * Returns the raw value, -1 included. Nothing in this class resolves the automatic
         * priority.
         */
        public int getPriority() { return priority; }
        public void setPriority(int priority) { this.priority = priority; }
    }

    /** {@code auth}: the clients allowed to connect. */
    public static class AuthConfig {
        /**
         * Empty by default.
         */
        @JsonProperty("allowed-clients")
        private List<ClientCredential> allowedClients = new ArrayList<>();

        public List<ClientCredential> getAllowedClients() { return allowedClients; }
        public void setAllowedClients(List<ClientCredential> allowedClients) { this.allowedClients = allowedClients; }
    }

    /** One entry of {@code auth.allowed-clients}. */
    public static class ClientCredential {
        /**
         * Only the hash string is held. Nothing in this class computes or compares it.
         */
        @JsonProperty("token-hash")
        private String tokenHash;

        public String getTokenHash() { return tokenHash; }
        public void setTokenHash(String tokenHash) { this.tokenHash = tokenHash; }
    }
}
