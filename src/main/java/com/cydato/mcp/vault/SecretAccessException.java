package com.cydato.mcp.vault;

/**
 * Thrown when a secret store cannot be reached, is misconfigured, or fails while reading.
 */
public class SecretAccessException extends RuntimeException {

    public SecretAccessException(String message) {
        super(message);
    }

    public SecretAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
