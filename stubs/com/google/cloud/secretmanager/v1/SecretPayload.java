package com.google.cloud.secretmanager.v1;

import com.google.protobuf.ByteString;

/**
 * Stand-in for GCP Secret Manager's SecretPayload, the secret's bytes.
 */
public final class SecretPayload {

    private final ByteString data;

    SecretPayload(ByteString data) {
        this.data = data;
    }

    public ByteString getData() {
        return data;
    }
}
