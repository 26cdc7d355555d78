package com.cydato.mcp.vault;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * SPI contract for pluggable secret/config storage backends.
 * <p>
 * Cloud implementations (HashiCorp Vault, AWS Secrets Manager, Azure Key Vault,
 * GCP Secret Manager) are loaded lazily — their SDK dependencies are optional.
 */
public interface SecretProvider {

    /**
     * Return a human-readable name (e.g. "local", "hashicorp", "aws").
     */
    String name();

    /**
     * Fetch a single secret by its logical key.
     *
     * @param key the secret identifier (e.g. "db.password", "api-key")
     * @return the secret value
     * @throws SecretNotFoundException if the key does not exist
     */
    String getSecret(String key);

    /**
     * Fetch multiple secrets by their logical keys.
     * Default implementation iterates {@link #getSecret(String)}.
     *
     * @param keys the secret identifiers
     * @return map of key → value
     */
    default Map<String, String> getSecrets(List<String> keys) {
        // LinkedHashMap keeps results in the order the keys were requested, and a duplicate key
        // gives a single entry. The first key that throws ends the loop, and no partial map is
        // returned.
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : keys) {
            result.put(key, getSecret(key));
        }
        return result;
    }

    /**
     * Initialize the provider from the given configuration map.
     * Providers that lazily load their backing SDK should do so here.
     *
     * @param config provider-specific configuration
     */
    void initialize(Map<String, Object> config);

    /**
     * Release any resources held by this provider (connections, file handles).
     */
    default void close() {
    }

    /**
     * Return true if this provider supports automatic secret rotation callbacks.
     */
    default boolean supportsRotation() {
        return false;
    }

    /**
     * Register a rotation callback for a specific key.
     *
     * @param key      the secret key to watch
     * @param callback invoked with the new value when rotation is detected
     */
    default void onRotation(String key, Consumer<String> callback) {
        // The default never registers anything and always throws, so check supportsRotation first.
        throw new UnsupportedOperationException(name() + " provider does not support rotation callbacks");
    }

    /**
     * Convenience factory interface for creating provider instances.
     */
    @FunctionalInterface
    interface SecretProviderFactory {
        /**
         * SecretProviderRegistry.create calls initialize on every instance returned here.
         */
        SecretProvider create();
    }
}
