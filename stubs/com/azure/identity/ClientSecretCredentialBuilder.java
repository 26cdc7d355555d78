package com.azure.identity;

import com.azure.core.credential.TokenCredential;

/**
 * Stand-in for azure-identity's ClientSecretCredentialBuilder, which AzureSecretProvider uses when
 * a service principal's client id, secret and tenant are configured. The stand-in Key Vault client
 * asks for no token, so the values are not kept.
 */
public class ClientSecretCredentialBuilder {

    public ClientSecretCredentialBuilder clientId(String clientId) {
        return this;
    }

    public ClientSecretCredentialBuilder clientSecret(String clientSecret) {
        return this;
    }

    public ClientSecretCredentialBuilder tenantId(String tenantId) {
        return this;
    }

    public TokenCredential build() {
        return new TokenCredential() { };
    }
}
