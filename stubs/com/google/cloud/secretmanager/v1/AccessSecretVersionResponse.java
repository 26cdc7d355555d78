package com.google.cloud.secretmanager.v1;

/**
 * Stand-in for GCP Secret Manager's AccessSecretVersionResponse, holding the secret's payload.
 */
public final class AccessSecretVersionResponse {

    private final SecretPayload payload;

    AccessSecretVersionResponse(SecretPayload payload) {
        this.payload = payload;
    }

    public SecretPayload getPayload() {
        return payload;
    }
}
