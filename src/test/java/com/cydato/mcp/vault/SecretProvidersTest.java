package com.cydato.mcp.vault;

import com.cydato.mcp.config.McpConfigLoader;
import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.vault.provider.LocalSecretProvider;
import com.cydato.stubs.AwsSecretsManagerStub;
import com.cydato.stubs.HashiCorpVaultStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each provider resolving {@code ${vault://...}} in a loaded config against its stand-in, then the
 * rules of provider selection, caching and discovery.
 */
class SecretProvidersTest {

    /**
     * Lists every system property any test sets; clearing them keeps one test's endpoint or
     * secrets file from reaching another.
     */
    private static final List<String> PROPERTIES = List.of("aws.endpointUrlSecretsManager",
            "aws.accessKeyId", "aws.secretAccessKey", "stub.azure.secrets", "stub.gcp.secrets");

    @TempDir
    Path dir;

    @AfterEach
    void clearProperties() {
        PROPERTIES.forEach(System::clearProperty);
    }

    /** Loads a config whose rest tool sends {@code Authorization: Bearer ${vault://key}}, then resolves it. */
    private McpServerConfig resolve(String key, String rest) throws IOException {
        Path file = dir.resolve("config.yaml");
        // key fills the placeholder, and rest is appended as further top-level YAML, such as the
        // auth and vault sections.
        Files.writeString(file, """
                tools:
                  - name: api.get
                    type: rest
                    adapter-config:
                      base-url: http://localhost:9090
                      headers:
                        Authorization: "Bearer ${vault://%s}"
                """.formatted(key) + rest);
        return McpConfigLoader.resolveSecrets(McpConfigLoader.loadFromFile(file));
    }

    private String authorization(String key, String rest) throws IOException {
        // The first tool's resolved headers map.
        Map<?, ?> headers = (Map<?, ?>) resolve(key, rest).getTools().get(0).getAdapterConfig().get("headers");
        return (String) headers.get("Authorization");
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void localProviderResolvesAdapterConfigAndOnlyReferencedTokenHashes() throws IOException {
        // A properties file read by the local provider; client-hash is referenced by one client's
        // token hash.
        Path secrets = write("secrets.properties", "api-token=tok-local\nclient-hash=5e884898\n");
        String rest = """
                auth:
                  allowed-clients:
                    - token-hash: "${vault://client-hash}"
                    - token-hash: "plain-hash"
                vault:
                  provider: local
                  config: { path: "%s" }
                """.formatted(secrets);

        // Placeholders are resolved both in the adapter config headers and in the auth client's
        // token-hash. plain-hash is kept as written, and a key absent from the file fails the
        // whole resolve.
        McpServerConfig config = resolve("api-token", rest);

        Map<?, ?> headers = (Map<?, ?>) config.getTools().get(0).getAdapterConfig().get("headers");
        assertEquals("Bearer tok-local", headers.get("Authorization"));
        List<McpServerConfig.ClientCredential> clients = config.getAuth().getAllowedClients();
        assertEquals("5e884898", clients.get(0).getTokenHash());
        assertEquals("plain-hash", clients.get(1).getTokenHash());
        assertThrows(SecretNotFoundException.class, () -> resolve("missing", rest));
    }

    @Test
    void hashicorpProviderReadsKvVersion2Secret() throws IOException {
        // The data is keyed secret/app while the config path is app, so the provider reads the KV
        // version 2 secret under secret/.
        Path data = write("vault.json", "{\"secret/app\": {\"api-token\": \"tok-vault\"}}");
        try (HashiCorpVaultStub vault = new HashiCorpVaultStub(data, "root-token")) {
            // A template for address, token and path, filled for each case below.
            String rest = "vault:\n  provider: hashicorp\n  config: { address: \"%s\", token: %s, path: %s }\n";

            assertEquals("Bearer tok-vault",
                    authorization("api-token", rest.formatted(vault.address(), "root-token", "app")));
            // An absent field and an absent secret (HTTP 404) are both not found; a refused token is not.
            assertThrows(SecretNotFoundException.class,
                    () -> resolve("missing", rest.formatted(vault.address(), "root-token", "app")));
            // The path other names a secret that does not exist.
            assertThrows(SecretNotFoundException.class,
                    () -> resolve("api-token", rest.formatted(vault.address(), "root-token", "other")));
            // A token the server refuses is an access failure, not a missing secret.
            assertThrows(SecretAccessException.class,
                    () -> resolve("api-token", rest.formatted(vault.address(), "wrong", "app")));
        }
    }

    @Test
    void awsProviderReadsSecretStringFieldThroughTheSdk() throws IOException {
        Path data = write("aws.json", "{\"app/config\": {\"api-token\": \"tok-aws\"}}");
        try (AwsSecretsManagerStub aws = new AwsSecretsManagerStub(data)) {
            // Points the AWS SDK at the local endpoint with fixed credentials; the properties are
            // cleared after the test.
            System.setProperty("aws.endpointUrlSecretsManager", aws.endpoint());
            System.setProperty("aws.accessKeyId", "test");
            System.setProperty("aws.secretAccessKey", "test");
            // secret-name picks the secret, and its JSON string holds the fields that are read by
            // key.
            String rest = "vault:\n  provider: aws\n  config: { region: eu-west-1, secret-name: %s }\n";

            assertEquals("Bearer tok-aws", authorization("api-token", rest.formatted("app/config")));
            assertThrows(SecretNotFoundException.class, () -> resolve("missing", rest.formatted("app/config")));
            // An unknown secret id is the SDK's ResourceNotFoundException, reported as an access failure.
            assertThrows(SecretAccessException.class, () -> resolve("api-token", rest.formatted("other")));
        }
    }

    @Test
    void azureProviderReadsSecretWithDotsTurnedToHyphens() throws IOException {
        // The azure secrets come from this properties file, named through a system property.
        System.setProperty("stub.azure.secrets", write("azure.properties", "api-token=tok-azure\n").toString());
        String rest = "vault:\n  provider: azure\n  config: { vault-url: \"https://kv.example\" }\n";

        // The key api.token is looked up as api-token.
        assertEquals("Bearer tok-azure", authorization("api.token", rest));
        assertThrows(SecretNotFoundException.class, () -> resolve("missing", rest));
    }

    @Test
    void gcpProviderReadsSecretOfConfiguredProject() throws IOException {
        // Entries are keyed by project id, a slash, then the secret name.
        System.setProperty("stub.gcp.secrets", write("gcp.properties", "my-proj/api-token=tok-gcp\n").toString());
        String rest = "vault:\n  provider: gcp\n  config: { project-id: %s }\n";

        assertEquals("Bearer tok-gcp", authorization("api-token", rest.formatted("my-proj")));
        assertThrows(SecretNotFoundException.class, () -> resolve("missing", rest.formatted("my-proj")));
    }

    @Test
    void missingRequiredConfigFailsWithTheKeyNamed() {
        // Each provider is paired with the config key it requires; created with empty config, each
        // must fail with a message ending in that key.
        Map<String, String> required = Map.of("local", "path", "hashicorp", "address",
                "aws", "secret-name", "azure", "vault-url", "gcp", "project-id");
        required.forEach((provider, key) -> {
            SecretAccessException e = assertThrows(SecretAccessException.class,
                    () -> SecretProviderRegistry.create(provider, Map.of()));
            assertTrue(e.getMessage().endsWith(key), e.getMessage());
        });
    }

    @Test
    void providerNoneKeepsPlaceholdersAndUnknownNameListsRegisteredOnes() throws IOException {
        // none leaves the placeholder text untouched.
        assertEquals("Bearer ${vault://api-token}", authorization("api-token", "vault:\n  provider: none\n"));

        // The provider is registered with mixed case but expected as test-registered in the error,
        // so names are listed lower-cased.
        SecretProviderRegistry.register("Test-Registered", () -> null);
        SecretAccessException e = assertThrows(SecretAccessException.class,
                () -> resolve("api-token", "vault:\n  provider: nowhere\n"));
        for (String name : List.of("nowhere", "local", "hashicorp", "aws", "azure", "gcp", "test-registered")) {
            assertTrue(e.getMessage().contains(name), e.getMessage());
        }
    }

    @Test
    void cachingProviderServesCachedValueUntilTtlRunsOut() throws Exception {
        Path data = write("vault.json", "{\"secret/app\": {\"api-token\": \"first\"}}");
        try (HashiCorpVaultStub vault = new HashiCorpVaultStub(data, "t")) {
            // With a TTL of 800 ms, the rewritten file is not seen while the cached value is
            // fresh; after the 1000 ms sleep the value is fetched again.
            SecretProvider cached = new CachingSecretProvider(SecretProviderRegistry.create("hashicorp",
                    Map.of("address", vault.address(), "token", "t", "path", "app")), Duration.ofMillis(800));

            assertEquals("first", cached.getSecret("api-token"));
            write("vault.json", "{\"secret/app\": {\"api-token\": \"second\"}}");
            assertEquals("first", cached.getSecret("api-token"));
            Thread.sleep(1000);
            assertEquals("second", cached.getSecret("api-token"));
        }
    }

    @Test
    void serviceLoaderProviderIsDiscoveredButBuiltInOfSameNameWins() throws IOException {
        // The upper-case provider comes only from META-INF/services and answers api-token with
        // API-TOKEN.
        assertEquals("Bearer API-TOKEN", authorization("api-token", "vault:\n  provider: upper-case\n"));
        Path secrets = write("secrets.properties", "api-token=tok-local\n");
        // ShadowLocalProvider also claims the name local, yet the built-in class is the one
        // created.
        assertInstanceOf(LocalSecretProvider.class,
                SecretProviderRegistry.create("local", Map.of("path", secrets.toString())));
    }

    /** Listed in META-INF/services: answers every key with the key upper-cased. */
    public static class UpperCaseProvider implements SecretProvider {
        @Override
        public String name() {
            return "upper-case";
        }

        @Override
        public String getSecret(String key) {
            return key.toUpperCase();
        }

        /**
         * Reads no config, so this provider requires no keys.
         */
        @Override
        public void initialize(Map<String, Object> config) {
        }
    }

    /** Listed in META-INF/services under the built-in name "local", which must not replace it. */
    public static class ShadowLocalProvider extends UpperCaseProvider {
        @Override
        public String name() {
            return "local";
        }
    }
}
