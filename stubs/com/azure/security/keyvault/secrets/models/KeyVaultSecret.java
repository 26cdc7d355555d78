package com.azure.security.keyvault.secrets.models;

/**
 * Stand-in for Azure Key Vault's KeyVaultSecret, of which AzureSecretProvider reads the value.
 */
public class KeyVaultSecret {

    private final String value;

    public KeyVaultSecret(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
