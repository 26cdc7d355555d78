package com.cydato.mcp.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.cydato.mcp.vault.CachingSecretProvider;
import com.cydato.mcp.vault.SecretProvider;
import com.cydato.mcp.vault.SecretProviderRegistry;
import com.cydato.mcp.vault.SecretResolver;
import com.cydato.mcp.vault.VaultConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads {@link McpServerConfig} from YAML files or the classpath.
 *
 * <p>Uses Jackson with the YAML data-format module. Unknown properties are
 * silently ignored.
 */
public final class McpConfigLoader {

    private static final Logger log = LoggerFactory.getLogger(McpConfigLoader.class);
    /**
     * Built once and shared by every load. Unknown YAML keys are dropped instead of failing the
     * load.
     */
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private McpConfigLoader() {}

    /**
     * Load config from a file path.
     */
    public static McpServerConfig loadFromFile(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            McpServerConfig config = yamlMapper.readValue(is, McpServerConfig.class);
            log.info("Loaded MCP config from file: {} ({} tool(s), {} policy/ies, rbac={}, namespace-acl={})",
                    path, config.getTools().size(), config.getPolicies().size(),
                    config.getRbac().isEnabled() ? "enabled" : "disabled",
                    config.getNamespaceAcl().isEnabled()
                            ? "enabled (" + config.getNamespaceAcl().getRules().size() + " rule(s))"
                            : "disabled");
            return config;
        } catch (IOException e) {
            // Jackson parse and mapping errors are IOExceptions, so malformed YAML ends up here
            // too, along with unreadable files.
            throw new RuntimeException("Failed to load MCP config from " + path, e);
        }
    }

    /**
     * Load config from a classpath resource.
     */
    public static McpServerConfig loadFromClasspath(String resourcePath) {
        try (InputStream is = McpConfigLoader.class.getClassLoader()
                .getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            // This RuntimeException is not an IOException, so the catch below lets it pass
            // unchanged, and try-with-resources skips closing a null stream.
            if (is == null) {
                throw new RuntimeException("MCP config resource not found: " + resourcePath);
            }
            McpServerConfig config = yamlMapper.readValue(is, McpServerConfig.class);
            log.info("Loaded MCP config from classpath: {} ({} tool(s))", resourcePath,
                    config.getTools().size());
            return config;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load MCP config from classpath: " + resourcePath, e);
        }
    }

    /**
     * Returns a config with default values.
     */
    public static McpServerConfig defaultConfig() {
        return new McpServerConfig();
    }

    /**
     * Resolve {@code ${vault://path}} references throughout the loaded config.
     *
     * <p>The vault provider is determined by the {@code vault.provider} setting
     * in the config. If there is no vault config or the provider is {@code none},
     * no resolution is attempted and {@code ${vault://...}} placeholders are kept as-is.</p>
     *
     * <p>Resolution targets:</p>
     * <ul>
     *   <li>{@link McpServerConfig.ToolConfig#getAdapterConfig()} — adapter settings</li>
     *   <li>{@link McpServerConfig.ClientCredential#getTokenHash()} — client token hashes</li>
     * </ul>
     *
     * @return the same config instance with secrets resolved in-place
     */
    public static McpServerConfig resolveSecrets(McpServerConfig config) {
        VaultConfig vaultConfig = config.getVault();
        // "none" matches in any case. A null provider does not equal "none", so it is passed on to
        // the registry.
        if (vaultConfig == null || "none".equalsIgnoreCase(vaultConfig.getProvider())) {
            log.debug("No vault provider configured — skipping secret resolution");
            return config;
        }

        SecretProvider provider = SecretProviderRegistry.create(
                vaultConfig.getProvider(), vaultConfig.getConfig());

        // Optionally wrap with caching decorator
        if (vaultConfig.getCacheTtlSeconds() > 0) {
            provider = new CachingSecretProvider(provider,
                    Duration.ofSeconds(vaultConfig.getCacheTtlSeconds()));
        }

        // One provider and resolver serve every tool and credential below, so a cache, when
        // present, is shared across all of them.
        SecretResolver resolver = new SecretResolver(provider);

        // Resolve adapter configs
        for (McpServerConfig.ToolConfig tool : config.getTools()) {
            // Null or empty adapter maps are skipped. Otherwise the resolved map replaces the
            // tool's map.
            if (tool.getAdapterConfig() != null && !tool.getAdapterConfig().isEmpty()) {
                tool.setAdapterConfig(resolver.resolveMap(tool.getAdapterConfig()));
            }
        }

        // Resolve client token hashes (if they use ${vault://...})
        for (McpServerConfig.ClientCredential cred : config.getAuth().getAllowedClients()) {
            // Only hashes that contain a vault reference are rewritten. Plain literal hashes stay
            // untouched.
            if (SecretResolver.containsVaultRef(cred.getTokenHash())) {
                cred.setTokenHash(resolver.resolveString(cred.getTokenHash()));
            }
        }

        log.info("Vault secret resolution complete (provider={})", vaultConfig.getProvider());
        return config;
    }
}
