package com.cydato.mcp.vault;

/**
 * Thrown when a secret with the given key does not exist in the configured store.
 */
public class SecretNotFoundException extends RuntimeException {

    /**
     * Kept apart from the message so callers can read the missing key without parsing text.
     */
    private final String key;

    public SecretNotFoundException(String key) {
        super("Secret not found: " + key);
        this.key = key;
    }

    public SecretNotFoundException(String key, Throwable cause) {
        super("Secret not found: " + key, cause);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
