package com.azure.identity;

import com.azure.core.credential.TokenCredential;

/**
 * Stand-in for azure-identity's DefaultAzureCredentialBuilder, the credential AzureSecretProvider
 * falls back to. The stand-in Key Vault client asks for no token, so the credential is empty.
 */
public class DefaultAzureCredentialBuilder {

    public TokenCredential build() {
        return new TokenCredential() { };
    }
}
