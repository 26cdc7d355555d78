package com.cydato.mcp.vault.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.vault.SecretAccessException;
import com.cydato.mcp.vault.SecretNotFoundException;
import com.cydato.mcp.vault.SecretProvider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS Secrets Manager implementation of {@link SecretProvider}.
 * <p>
 * Uses the AWS SDK v2 via reflection to avoid compile dependency on
 * {@code software.amazon.awssdk:secretsmanager}. If the SDK is not on the
 * classpath, initialization throws {@link SecretAccessException}.
 * <p>
 * The configured secret is read as a JSON object; each key looks up a field in it.
 * If a profile is configured, {@code ProfileCredentialsProvider} is used,
 * otherwise the SDK's default credential chain.
 * <p>
 * Configuration keys:
 * <ul>
 *   <li>{@code region} — optional, defaults to {@code us-east-1}</li>
 *   <li>{@code secret-name} — required</li>
 *   <li>{@code profile} — optional</li>
 * </ul>
 */
public class AwsSecretProvider implements SecretProvider {

    private static final Logger log = LoggerFactory.getLogger(AwsSecretProvider.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CLIENT_CLASS =
            "software.amazon.awssdk.services.secretsmanager.SecretsManagerClient";

    private String region;
    private String secretName;
    private String profile;
    /**
     * Typed as Object because the SDK is reached only through reflection. It stays null until
     * initialize succeeds.
     */
    private Object smClient; // software.amazon.awssdk.services.secretsmanager.SecretsManagerClient

    @Override
    public String name() {
        return "aws";
    }

    @Override
    public void initialize(Map<String, Object> config) {
        // Objects.toString with a default also covers a key present with a null value, which
        // getOrDefault alone would pass through.
        this.region = Objects.toString(config.getOrDefault("region", "us-east-1"), "us-east-1");
        this.secretName = requireConfig(config, "secret-name");
        // An empty profile means buildClient leaves the SDK's default credential chain in place.
        this.profile = Objects.toString(config.getOrDefault("profile", ""), "");

        try {
            this.smClient = buildClient();
            log.info("AWS Secrets Manager provider initialised (region={}, secret={})",
                    region, secretName);
        } catch (Exception e) {
            throw new SecretAccessException(
                    "Failed to initialise AWS Secrets Manager client. Ensure aws-sdk-v2 "
                            + "(software.amazon.awssdk:secretsmanager) is on the classpath: "
                            + e.getMessage(), e);
        }
    }

    @Override
    public String getSecret(String key) {
        try {
            // The whole secret is fetched and parsed on every call and nothing is kept here.
            // Repeated lookups each reach AWS unless wrapped in CachingSecretProvider.
            String secretString = fetchSecretString();
            JsonNode root = JSON.readTree(secretString);
            // path() gives a missing node instead of null for an absent field, so one check covers
            // both absent fields and JSON null. Numbers come back as text, so 5432 becomes "5432".
            JsonNode value = root.path(key);
            if (value.isMissingNode() || value.isNull()) {
                throw new SecretNotFoundException(key);
            }
            return value.asText();
        } catch (SecretNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure becomes SecretAccessException. This includes a secret string that
            // isn't valid JSON and SDK errors raised through reflection.
            throw new SecretAccessException(
                    "Failed to retrieve secret '" + key + "' from AWS Secrets Manager: "
                            + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (smClient != null) {
            try {
                // Found by reflection because the client type isn't known at compile time. A
                // failure is logged, not thrown, so close never throws.
                Class.forName(CLIENT_CLASS).getMethod("close").invoke(smClient);
            } catch (Exception e) {
                log.warn("Error closing AWS Secrets Manager client", e);
            }
        }
    }

    // --- Reflection-based SDK interaction ---

    private Object buildClient() throws Exception {
        Class<?> regionClass = Class.forName("software.amazon.awssdk.regions.Region");
        Class<?> clientClass = Class.forName(CLIENT_CLASS);

        // Use builder pattern
        Object builder = clientClass.getMethod("builder").invoke(null);

        // Set region
        Method ofMethod = regionClass.getMethod("of", String.class);
        Object regionObj = ofMethod.invoke(null, region);
        // getMethod needs the exact declared parameter type, here Region. It doesn't match on the
        // argument's runtime class.
        builder.getClass().getMethod("region", regionClass).invoke(builder, regionObj);

        // If profile-based credentials, use ProfileCredentialsProvider
        if (!profile.isEmpty()) {
            Class<?> profileProviderClass = Class.forName(
                    "software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider");
            Object profileProvider = profileProviderClass
                    .getMethod("create", String.class)
                    .invoke(null, profile);
            // Looked up with the AwsCredentialsProvider type the builder declares, not with
            // ProfileCredentialsProvider's own class.
            builder.getClass().getMethod("credentialsProvider", Class.forName(
                    "software.amazon.awssdk.auth.credentials.AwsCredentialsProvider"))
                    .invoke(builder, profileProvider);
        }
        // Otherwise relies on the SDK's default credential chain

        return builder.getClass().getMethod("build").invoke(builder);
    }

    private String fetchSecretString() throws Exception {
        Class<?> requestClass = Class.forName(
                "software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest");
        Method builderMethod = requestClass.getMethod("builder");
        Object requestBuilder = builderMethod.invoke(null);
        // The SDK's builder and client implementations are package-private classes, so their
        // methods are looked up on the public interfaces; invoking them through getClass() fails.
        Class<?> builderType = builderMethod.getReturnType();
        builderType.getMethod("secretId", String.class).invoke(requestBuilder, secretName);
        Object request = builderType.getMethod("build").invoke(requestBuilder);

        Object response = Class.forName(CLIENT_CLASS)
                .getMethod("getSecretValue", requestClass)
                .invoke(smClient, request);

        return (String) response.getClass().getMethod("secretString").invoke(response);
    }

    private static String requireConfig(Map<String, Object> config, String key) {
        Object value = config.get(key);
        // A blank value counts as missing, so "  " fails the same way as an absent key.
        if (value == null || value.toString().isBlank()) {
            throw new SecretAccessException("Required AWS config missing: " + key);
        }
        return value.toString();
    }
}
