/*
 * Serves secrets from a Java properties file that initialize reads once into memory. getSecret
 * only looks up that in-memory copy, so changes to the file after initialize are not seen. A
 * missing key gives SecretNotFoundException, and a missing path or unreadable file gives
 * SecretAccessException.
 */
package com.cydato.mcp.vault.provider;

import com.cydato.mcp.vault.SecretAccessException;
import com.cydato.mcp.vault.SecretNotFoundException;
import com.cydato.mcp.vault.SecretProvider;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local {@link SecretProvider} that reads secrets from a Java properties file.
 * <p>
 * Configuration keys:
 * <ul>
 *   <li>{@code path} — required, the properties file</li>
 * </ul>
 */
public class LocalSecretProvider implements SecretProvider {

    private static final Logger log = LoggerFactory.getLogger(LocalSecretProvider.class);

    private final Properties secrets = new Properties();

    @Override
    public String name() {
        return "local";
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Object path = config.get("path");
        if (path == null || path.toString().isBlank()) {
            throw new SecretAccessException("Required local vault config missing: path");
        }
        // Files.newBufferedReader decodes UTF-8, unlike Properties.load on an InputStream, which
        // reads ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(Path.of(path.toString()))) {
            // load adds to what is already held, so calling initialize twice merges both files.
            secrets.load(reader);
            log.info("Local secret provider initialised ({} secret(s) from {})", secrets.size(), path);
        } catch (IOException e) {
            throw new SecretAccessException("Failed to read local secrets file " + path, e);
        }
    }

    @Override
    public String getSecret(String key) {
        String value = secrets.getProperty(key);
        // A line such as "key=" yields an empty string, not null, and is returned as it is.
        if (value == null) {
            throw new SecretNotFoundException(key);
        }
        return value;
    }
}
