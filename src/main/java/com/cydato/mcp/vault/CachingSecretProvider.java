package com.cydato.mcp.vault;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caching decorator for any {@link SecretProvider}.
 * <p>
 * Wraps another provider and caches retrieved secrets in-memory with a
 * configurable {@link Duration TTL}. Expired entries are lazily refreshed
 * on next access. Register rotation callbacks to keep the cache in sync
 * with upstream secret rotations.
 * <p>
 * Example usage:
 * <pre>{@code
 *   SecretProvider local = SecretProviderRegistry.create("local", config);
 *   SecretProvider cached = new CachingSecretProvider(local, Duration.ofMinutes(15));
 *   String dbPass = cached.getSecret("db.password"); // hits store once, cached until the TTL expires
 * }</pre>
 */
public class CachingSecretProvider implements SecretProvider {

    /**
     * Held as a static so every instance shares one logger.
     */
    private static final Logger log = LoggerFactory.getLogger(CachingSecretProvider.class);

    private final SecretProvider delegate;
    private final Duration ttl;
    /**
     * Keyed by the caller's key exactly as given. An expired entry stays in the map until the next
     * lookup replaces it, or until evict, clearCache, close or a rotation callback removes it.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * Cache entry wrapping a value with its expiry instant.
     */
    private record CacheEntry(String value, Instant expiresAt) {
        boolean isExpired() {
            // An entry is still served at its exact expiry instant. It counts as expired only once
            // the clock is strictly past it.
            return Instant.now().isAfter(expiresAt);
        }
    }

    /**
     * Create a caching wrapper around the given delegate provider.
     *
     * @param delegate the underlying provider to cache results from
     * @param ttl      time-to-live for cached entries
     */
    public CachingSecretProvider(SecretProvider delegate, Duration ttl) {
        this.delegate = delegate;
        this.ttl = ttl;
        log.info("Caching enabled for secret provider '{}' with TTL {}s",
                delegate.name(), ttl.toSeconds());
    }

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public String getSecret(String key) {
        CacheEntry entry = cache.get(key);
        if (entry != null && !entry.isExpired()) {
            log.trace("Cache hit for secret '{}'", key);
            return entry.value();
        }

        // Cache miss or expired — fetch from delegate
        String value = delegate.getSecret(key);
        // Expiry is counted from fetch time. With a 15-minute TTL, a value fetched at 10:00 is
        // served until 10:15 and fetched again on the first call after that. If the delegate
        // throws, nothing is stored, so a failing key reaches the delegate on every call.
        cache.put(key, new CacheEntry(value, Instant.now().plus(ttl)));
        log.trace("Cached secret '{}' (expires in {}s)", key, ttl.toSeconds());
        return value;
    }

    @Override
    public Map<String, String> getSecrets(List<String> keys) {
        // Batch lookups bypass the cache and go straight to the delegate
        return delegate.getSecrets(keys);
    }

    @Override
    public void initialize(Map<String, Object> config) {
        // No-op: the wrapped delegate is initialized separately
    }

    @Override
    public void close() {
        // The cache is emptied before the delegate closes, so entries are gone even if
        // delegate.close throws.
        cache.clear();
        delegate.close();
    }

    @Override
    public boolean supportsRotation() {
        return delegate.supportsRotation();
    }

    @Override
    public void onRotation(String key, Consumer<String> callback) {
        // Wrap the callback to also invalidate the local cache entry
        delegate.onRotation(key, newValue -> {
            // The stale entry is dropped before the caller's callback runs, so a getSecret made
            // inside the callback goes to the delegate instead of returning the old value.
            cache.remove(key);
            callback.accept(newValue);
        });
    }

    /**
     * Manually evict a specific key from the cache.
     *
     * @param key the secret key to evict
     */
    public void evict(String key) {
        cache.remove(key);
    }

    /**
     * Clear all cached entries.
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Return the number of currently cached entries.
     */
    public int cacheSize() {
        return cache.size();
    }
}
