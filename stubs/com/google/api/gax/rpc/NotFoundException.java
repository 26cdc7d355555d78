package com.google.api.gax.rpc;

/**
 * Stand-in for gax's NotFoundException, thrown by the stand-in SecretManagerServiceClient for an
 * unknown secret; GcpSecretProvider treats it as not found by its class name.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
