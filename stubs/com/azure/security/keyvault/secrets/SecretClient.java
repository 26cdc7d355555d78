package com.azure.security.keyvault.secrets;

import com.azure.core.exception.ResourceNotFoundException;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for Azure Key Vault's SecretClient: {@code getSecret(name)} reads the secret from the
 * properties file named by the system property {@code stub.azure.secrets} (secret name = value),
 * read again on every call. An unknown name throws ResourceNotFoundException, as the SDK does.
 */
public class SecretClient {

    SecretClient() {
    }

    public KeyVaultSecret getSecret(String name) {
        String file = System.getProperty("stub.azure.secrets");
        if (file == null) {
            throw new IllegalStateException("Set -Dstub.azure.secrets=<properties file>");
        }
        Properties secrets = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file))) {
            secrets.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String value = secrets.getProperty(name);
        if (value == null) {
            throw new ResourceNotFoundException("SecretNotFound: A secret with (name/id) " + name
                    + " was not found in this key vault.");
        }
        return new KeyVaultSecret(value);
    }
}
