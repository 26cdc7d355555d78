package com.azure.core.exception;

/**
 * Stand-in for azure-core's ResourceNotFoundException, thrown by the stand-in SecretClient for an
 * unknown secret; AzureSecretProvider treats it as not found by its class name.
 */
public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
