package com.azure.core.credential;

/**
 * Stand-in for the Azure SDK's credential interface (azure-core), which AzureSecretProvider
 * names as the parameter type of SecretClientBuilder.credential. Tokens are never fetched here.
 */
public interface TokenCredential {
}
