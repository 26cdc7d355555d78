package com.cydato.mcp.vault;

import com.cydato.mcp.vault.provider.AwsSecretProvider;
import com.cydato.mcp.vault.provider.AzureSecretProvider;
import com.cydato.mcp.vault.provider.GcpSecretProvider;
import com.cydato.mcp.vault.provider.HashiCorpSecretProvider;
import com.cydato.mcp.vault.provider.LocalSecretProvider;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static registry of available {@link SecretProvider} implementations.
 * Built-in providers are registered at class-load time.
 * Custom providers can be registered via {@link #register(String, SecretProvider.SecretProviderFactory)}.
 */
public final class SecretProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(SecretProviderRegistry.class);

    /**
     * Keys are always lower-cased with Locale.ROOT, so lookups ignore case and don't depend on the
     * default locale. The concurrent map lets register run after class load.
     */
    private static final Map<String, SecretProvider.SecretProviderFactory> FACTORIES =
            new ConcurrentHashMap<>();

    static {
        // Register built-in providers
        register("local", () -> new LocalSecretProvider());
        register("hashicorp", () -> new HashiCorpSecretProvider());
        register("aws", () -> new AwsSecretProvider());
        register("azure", () -> new AzureSecretProvider());
        // These run before discoverProviders below, which is what lets a built-in win over an SPI
        // provider with the same name.
        register("gcp", () -> new GcpSecretProvider());

        // Discover providers via Java SPI (META-INF/services)
        // External JARs can bundle META-INF/services/com.cydato.mcp.vault.SecretProvider
        discoverProviders();
    }

    private SecretProviderRegistry() { }

    /**
     * Discover secret providers registered via Java {@link ServiceLoader}.
     * This scans for all {@code META-INF/services/com.cydato.mcp.vault.SecretProvider}
     * entries on the classpath and auto-registers any providers not already present.
     * Built-in providers take precedence over SPI-discovered ones with the same name.
     */
    static void discoverProviders() {
        ServiceLoader<SecretProvider> loader = ServiceLoader.load(SecretProvider.class);
        for (SecretProvider provider : loader) {
            // ServiceLoader builds this instance here so its name can be read. The name is
            // lower-cased to match the keys that register uses.
            String name = provider.name().toLowerCase(Locale.ROOT);
            // The first registration wins here. register, by contrast, overwrites an existing
            // name.
            if (FACTORIES.containsKey(name)) {
                log.debug("SPI provider '{}' skipped — already registered", name);
                continue;
            }
            // Create a factory from the ServiceLoader instance
            SecretProvider.SecretProviderFactory factory = resolveFactory(provider);
            FACTORIES.put(name, factory);
            log.info("Auto-discovered secret provider via SPI: {}", name);
        }
    }

    /**
     * Resolve a {@link SecretProvider.SecretProviderFactory} for a ServiceLoader-discovered instance.
     * If the discovered instance has a no-arg constructor, use it to create new instances.
     * Otherwise, use the instance itself as a singleton.
     */
    private static SecretProvider.SecretProviderFactory resolveFactory(SecretProvider spiInstance) {
        Class<? extends SecretProvider> clazz = spiInstance.getClass();
        try {
            // Only a public no-arg constructor counts. With one, each create() builds a fresh
            // instance, and reflection failures come out as SecretAccessException.
            Constructor<? extends SecretProvider> ctor = clazz.getConstructor();
            return () -> {
                try {
                    return ctor.newInstance();
                } catch (Exception e) {
                    throw new SecretAccessException("Failed to instantiate SPI provider " + clazz.getName(), e);
                }
            };
        } catch (NoSuchMethodException e) {
            // No no-arg constructor — use the discovered instance as a singleton
            log.debug("SPI provider {} has no no-arg constructor — using singleton wrapper",
                    clazz.getName());
            // Every create() returns this same instance, so all callers share it.
            return () -> spiInstance;
        }
    }

    /**
     * Register a provider factory under the given name.
     *
     * @param name    the provider name (case-insensitive)
     * @param factory the factory to create instances
     */
    public static void register(String name, SecretProvider.SecretProviderFactory factory) {
        Objects.requireNonNull(name, "provider name");
        Objects.requireNonNull(factory, "provider factory");
        // Overwrites any factory already held under the lower-cased name, built-ins included. The
        // log shows the name as it was given.
        FACTORIES.put(name.toLowerCase(Locale.ROOT), factory);
        log.debug("Registered secret provider: {}", name);
    }

    /**
     * Create a new provider instance by name and initialize it with the given config.
     *
     * @param name   the provider name
     * @param config provider-specific configuration
     * @return an initialized provider instance
     * @throws SecretAccessException if the provider is not registered
     */
    public static SecretProvider create(String name, Map<String, Object> config) {
        // A null name throws NullPointerException here, before the lookup.
        String key = name.toLowerCase(Locale.ROOT);
        SecretProvider.SecretProviderFactory factory = FACTORIES.get(key);
        if (factory == null) {
            throw new SecretAccessException("Unknown secret provider: '" + name
                    + "'. Registered providers: " + registeredProviders());
        }
        SecretProvider provider = factory.create();
        // A null config becomes an empty map, so initialize never gets null from this path.
        provider.initialize(config != null ? config : Map.of());
        return provider;
    }

    /**
     * Check whether a provider with the given name is registered.
     */
    public static boolean isRegistered(String name) {
        return FACTORIES.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Return the names of all registered providers.
     */
    public static Set<String> registeredProviders() {
        // A read-only live view. Names registered later show up in it, and removal through it is
        // rejected.
        return Collections.unmodifiableSet(FACTORIES.keySet());
    }
}
