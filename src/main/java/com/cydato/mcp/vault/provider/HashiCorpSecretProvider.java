/*
 * Reads secrets from one secret of a HashiCorp Vault KV version 2 engine over HTTP, each key
 * naming a field inside it. initialize must run first: it builds the secret's URI and keeps the
 * optional token, and getSecret reuses both on every call. Each getSecret fetches the whole secret
 * again and picks out one field. A missing secret or field becomes SecretNotFoundException, and
 * any other failure becomes SecretAccessException. close releases the HTTP client.
 */
package com.cydato.mcp.vault.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.vault.SecretAccessException;
import com.cydato.mcp.vault.SecretNotFoundException;
import com.cydato.mcp.vault.SecretProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HashiCorp Vault implementation of {@link SecretProvider}, reading one secret of the KV
 * version 2 engine over HTTP; each key looks up a field in it.
 * <p>
 * Configuration keys:
 * <ul>
 *   <li>{@code address} — required, e.g. {@code http://127.0.0.1:8200}</li>
 *   <li>{@code token} — optional, sent as {@code X-Vault-Token}</li>
 *   <li>{@code mount} — optional, defaults to {@code secret}</li>
 *   <li>{@code path} — required, the secret's path under the mount</li>
 * </ul>
 */
public class HashiCorpSecretProvider implements SecretProvider {

    private static final Logger log = LoggerFactory.getLogger(HashiCorpSecretProvider.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private URI secretUri;
    private String token;

    @Override
    public String name() {
        return "hashicorp";
    }

    @Override
    public void initialize(Map<String, Object> config) {
        String address = requireConfig(config, "address");
        String path = requireConfig(config, "path");
        // getOrDefault covers an absent key, and Objects.toString turns a key present with a null
        // value into "secret" as well.
        String mount = Objects.toString(config.getOrDefault("mount", "secret"), "secret");
        this.token = config.get("token") != null ? config.get("token").toString() : null;
        this.secretUri = URI.create(address.replaceAll("/+$", "") + "/v1/" + mount + "/data/" + path);
        log.info("HashiCorp Vault provider initialised ({})", secretUri);
    }

    @Override
    public String getSecret(String key) {
        try {
            // Nothing is cached here, so every key lookup is one HTTP round trip.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(secretUri).GET();
            if (token != null) {
                requestBuilder.header("X-Vault-Token", token);
            }
            HttpResponse<String> response = httpClient.send(requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofString());
            // A 404 means the secret at the path does not exist, so it is reported as this key not
            // being found.
            if (response.statusCode() == 404) {
                throw new SecretNotFoundException(key);
            }
            if (response.statusCode() != 200) {
                throw new SecretAccessException("Vault answered HTTP " + response.statusCode()
                        + " for " + secretUri + ": " + response.body());
            }
            // KV version 2 nests the fields under data.data; path() yields a missing node rather
            // than null at any absent level, so the chain does not throw.
            JsonNode value = JSON.readTree(response.body()).path("data").path("data").path(key);
            if (value.isMissingNode() || value.isNull()) {
                throw new SecretNotFoundException(key);
            }
            return value.asText();
        } catch (SecretNotFoundException | SecretAccessException e) {
            // Rethrown as they are, so the catch-all below does not wrap them a second time.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new SecretAccessException("Interrupted reading secret '" + key + "' from Vault", e);
        } catch (Exception e) {
            // This also catches runtime failures such as a call before initialize, when secretUri
            // is still null.
            throw new SecretAccessException(
                    "Failed to retrieve secret '" + key + "' from HashiCorp Vault: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        httpClient.close();
    }

    /**
     * A value that is null or blank after toString counts as missing.
     */
    private static String requireConfig(Map<String, Object> config, String key) {
        Object value = config.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new SecretAccessException("Required HashiCorp Vault config missing: " + key);
        }
        return value.toString();
    }
}
