package com.cydato.mcp.vault.provider;

import com.cydato.mcp.vault.SecretAccessException;
import com.cydato.mcp.vault.SecretNotFoundException;
import com.cydato.mcp.vault.SecretProvider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Key Vault implementation of {@link SecretProvider}.
 * <p>
 * Uses the Azure SDK via reflection to avoid compile dependency on
 * {@code com.azure:azure-security-keyvault-secrets}.
 * <p>
 * If a client id, client secret (both read from the named environment variables)
 * and tenant id are available, {@code ClientSecretCredentialBuilder} is used;
 * otherwise {@code DefaultAzureCredentialBuilder}.
 * <p>
 * Configuration keys:
 * <ul>
 *   <li>{@code vault-url} — required</li>
 *   <li>{@code client-id-env} — optional, name of the env var holding the client id</li>
 *   <li>{@code client-secret-env} — optional, name of the env var holding the client secret</li>
 *   <li>{@code tenant-id} — optional</li>
 * </ul>
 */
public class AzureSecretProvider implements SecretProvider {

    private static final Logger log = LoggerFactory.getLogger(AzureSecretProvider.class);

    private String vaultUrl;
    /**
     * Typed as Object because the SDK is reached only through reflection. It stays null until
     * initialize succeeds.
     */
    private Object secretClient;

    @Override
    public String name() {
        return "azure";
    }

    @Override
    public void initialize(Map<String, Object> config) {
        // Checked before the client is built, so missing config gives this message instead of the
        // classpath hint below.
        this.vaultUrl = requireConfig(config, "vault-url");

        try {
            this.secretClient = buildClient(config);
            log.info("Azure Key Vault provider initialised (vault-url={})", vaultUrl);
        } catch (Exception e) {
            throw new SecretAccessException(
                    "Failed to initialise Azure Key Vault client. Ensure azure-security-keyvault-secrets "
                            + "and azure-identity are on the classpath: " + e.getMessage(), e);
        }
    }

    @Override
    public String getSecret(String key) {
        // Convert dots and underscores to hyphens for the Key Vault secret name
        String azureKey = key.replace('.', '-').replace('_', '-');

        try {
            Method getSecretMethod = secretClient.getClass().getMethod("getSecret", String.class);
            Object keyVaultSecret = getSecretMethod.invoke(secretClient, azureKey);

            // Both a null secret object and a null value count as not found.
            if (keyVaultSecret == null) {
                throw new SecretNotFoundException(key);
            }

            String value = (String) keyVaultSecret.getClass().getMethod("getValue").invoke(keyVaultSecret);
            if (value == null) {
                throw new SecretNotFoundException(key);
            }
            return value;
        } catch (SecretNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Reflective invoke wraps the SDK's exception in InvocationTargetException, so the SDK
            // exception is the cause. Its class is matched by name because the SDK isn't a compile
            // dependency.
            if (e.getCause() != null
                    && e.getCause().getClass().getName().contains("ResourceNotFoundException")) {
                throw new SecretNotFoundException(key, e.getCause());
            }
            throw new SecretAccessException(
                    "Failed to retrieve secret '" + key + "' from Azure Key Vault: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // Nothing to close
    }

    // --- Reflection-based SDK interaction ---

    private Object buildClient(Map<String, Object> config) throws Exception {
        // Build credential
        Object credential = buildCredential(config);

        Class<?> builderClass = Class.forName(
                "com.azure.security.keyvault.secrets.SecretClientBuilder");
        Object builder = builderClass.getConstructor().newInstance();
        builder.getClass().getMethod("vaultUrl", String.class).invoke(builder, vaultUrl);
        Class<?> tokenCredentialClass = Class.forName(
                "com.azure.core.credential.TokenCredential");
        // getMethod needs the declared TokenCredential type. The concrete credential's class
        // wouldn't match.
        builder.getClass().getMethod("credential", tokenCredentialClass).invoke(builder, credential);

        return builder.getClass().getMethod("buildClient").invoke(builder);
    }

    private Object buildCredential(Map<String, Object> config) throws Exception {
        // Objects.toString also turns a key present with a null value into "".
        String clientIdEnv = Objects.toString(config.getOrDefault("client-id-env", ""), "");
        String clientSecretEnv = Objects.toString(config.getOrDefault("client-secret-env", ""), "");
        String tenantId = Objects.toString(config.getOrDefault("tenant-id", ""), "");

        // If service-principal credentials are specified via env vars, use ClientSecretCredential
        if (!clientIdEnv.isEmpty() && !clientSecretEnv.isEmpty() && !tenantId.isEmpty()) {
            // The config holds the names of environment variables, not the id and secret
            // themselves.
            String clientId = System.getenv(clientIdEnv);
            String clientSecret = System.getenv(clientSecretEnv);
            // Only unset variables fail this check. A variable set to an empty string still
            // passes.
            if (clientId != null && clientSecret != null) {
                Class<?> credBuilderClass = Class.forName(
                        "com.azure.identity.ClientSecretCredentialBuilder");
                Object credBuilder = credBuilderClass.getConstructor().newInstance();
                credBuilder.getClass().getMethod("clientId", String.class).invoke(credBuilder, clientId);
                credBuilder.getClass().getMethod("clientSecret", String.class).invoke(credBuilder, clientSecret);
                credBuilder.getClass().getMethod("tenantId", String.class).invoke(credBuilder, tenantId);
                return credBuilder.getClass().getMethod("build").invoke(credBuilder);
            }
        }

        // Fall back to DefaultAzureCredential
        Class<?> defaultCredBuilderClass = Class.forName(
                "com.azure.identity.DefaultAzureCredentialBuilder");
        Object builder = defaultCredBuilderClass.getConstructor().newInstance();
        return builder.getClass().getMethod("build").invoke(builder);
    }

    private static String requireConfig(Map<String, Object> config, String key) {
        Object value = config.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new SecretAccessException("Required Azure Key Vault config missing: " + key);
        }
        return value.toString();
    }
}
