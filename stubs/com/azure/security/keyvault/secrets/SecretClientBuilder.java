package com.azure.security.keyvault.secrets;

import com.azure.core.credential.TokenCredential;

/**
 * Stand-in for azure-security-keyvault-secrets' SecretClientBuilder, as AzureSecretProvider
 * builds it: a vault URL and a credential, both required as in the SDK.
 */
public class SecretClientBuilder {

    private String vaultUrl;
    private TokenCredential credential;

    public SecretClientBuilder vaultUrl(String vaultUrl) {
        this.vaultUrl = vaultUrl;
        return this;
    }

    public SecretClientBuilder credential(TokenCredential credential) {
        this.credential = credential;
        return this;
    }

    public SecretClient buildClient() {
        if (vaultUrl == null || credential == null) {
            throw new IllegalStateException("vaultUrl and credential are required");
        }
        return new SecretClient();
    }
}
