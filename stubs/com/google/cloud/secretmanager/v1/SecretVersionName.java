package com.google.cloud.secretmanager.v1;

/**
 * Stand-in for GCP Secret Manager's SecretVersionName, the resource name
 * {@code projects/{project}/secrets/{secret}/versions/{version}} GcpSecretProvider builds.
 */
public final class SecretVersionName {

    private final String name;

    private SecretVersionName(String name) {
        this.name = name;
    }

    public static SecretVersionName of(String project, String secret, String secretVersion) {
        return new SecretVersionName("projects/" + project + "/secrets/" + secret + "/versions/" + secretVersion);
    }

    @Override
    public String toString() {
        return name;
    }
}
