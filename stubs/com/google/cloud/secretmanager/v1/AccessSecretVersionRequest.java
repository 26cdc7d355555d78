package com.google.cloud.secretmanager.v1;

/**
 * Stand-in for GCP Secret Manager's AccessSecretVersionRequest: the secret version's resource
 * name, set through its builder as GcpSecretProvider does.
 */
public final class AccessSecretVersionRequest {

    private final String name;

    private AccessSecretVersionRequest(String name) {
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public static final class Builder {

        private String name = "";

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public AccessSecretVersionRequest build() {
            return new AccessSecretVersionRequest(name);
        }
    }
}
