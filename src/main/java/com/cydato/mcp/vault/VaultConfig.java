package com.cydato.mcp.vault;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@code vault} section of the server config: which {@link SecretProvider} resolves
 * {@code ${vault://...}} references, its settings, and an optional cache TTL.
 */
public class VaultConfig {

    private String provider;
    private Map<String, Object> config = new LinkedHashMap<>();
    @JsonProperty("cache-ttl-seconds")
    private long cacheTtlSeconds;

    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public Map<String, Object> getConfig() { return config; }
    public void setConfig(Map<String, Object> config) { this.config = config; }
    public long getCacheTtlSeconds() { return cacheTtlSeconds; }
    public void setCacheTtlSeconds(long cacheTtlSeconds) { this.cacheTtlSeconds = cacheTtlSeconds; }
}
