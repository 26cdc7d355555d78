/*
 * Reads one secret version from GCP Secret Manager through reflection, so the client library is
 * only needed at run time. initialize must run first: it stores the project id and version and
 * builds the service client that getSecret and close use. getSecret builds the version resource
 * name from project, key and version, sends an access request and returns the payload decoded as
 * UTF-8. Not-found causes become SecretNotFoundException and every other failure becomes
 * SecretAccessException.
 */
package com.cydato.mcp.vault.provider;

import com.cydato.mcp.vault.SecretAccessException;
import com.cydato.mcp.vault.SecretNotFoundException;
import com.cydato.mcp.vault.SecretProvider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GCP Secret Manager implementation of {@link SecretProvider}.
 * <p>
 * Uses the Google Cloud SDK via reflection to avoid compile dependency on
 * {@code com.google.cloud:google-cloud-secretmanager}. If the SDK is not on
 * the classpath, initialization throws {@link SecretAccessException}.
 * <p>
 * Configuration keys:
 * <ul>
 *   <li>{@code project-id} — required</li>
 *   <li>{@code version} — optional, defaults to {@code latest}</li>
 * </ul>
 */
public class GcpSecretProvider implements SecretProvider {

    private static final Logger log = LoggerFactory.getLogger(GcpSecretProvider.class);

    private String projectId;
    private String version;
    /**
     * Stays null until initialize succeeds, which is why close checks it before invoking.
     */
    private Object smClient; // com.google.cloud.secretmanager.v1.SecretManagerServiceClient

    @Override
    public String name() {
        return "gcp";
    }

    @Override
    public void initialize(Map<String, Object> config) {
        this.projectId = requireConfig(config, "project-id");
        // getOrDefault returns null when the key is present with a null value, so the
        // Objects.toString default also yields "latest" in that case.
        this.version = Objects.toString(config.getOrDefault("version", "latest"), "latest");

        try {
            this.smClient = buildClient();
            log.info("GCP Secret Manager provider initialised (project={})", projectId);
        } catch (Exception e) {
            throw new SecretAccessException(
                    "Failed to initialise GCP Secret Manager client. Ensure google-cloud-secretmanager "
                            + "is on the classpath: " + e.getMessage(), e);
        }
    }

    @Override
    public String getSecret(String key) {
        // Build the SecretVersionName: projects/{project}/secrets/{key}/versions/{version}
        String secretVersionName = String.format(
                "projects/%s/secrets/%s/versions/%s", projectId, key, version);

        try {
            // SecretVersionName.of(projectId, secretId, versionId)
            Class<?> svnClass = Class.forName(
                    "com.google.cloud.secretmanager.v1.SecretVersionName");
            svnClass.getMethod("of", String.class, String.class, String.class)
                    .invoke(null, projectId, key, version);

            // AccessSecretVersionRequest
            Class<?> accessReqClass = Class.forName(
                    "com.google.cloud.secretmanager.v1.AccessSecretVersionRequest");
            Object reqBuilder = accessReqClass.getMethod("newBuilder").invoke(null);
            // Keys are not escaped, so a key such as "db.password" with version "latest" becomes
            // projects/{project}/secrets/db.password/versions/latest.
            reqBuilder.getClass().getMethod("setName", String.class).invoke(reqBuilder, secretVersionName);
            Object request = reqBuilder.getClass().getMethod("build").invoke(reqBuilder);

            // smClient.accessSecretVersion(request)
            Method accessMethod = smClient.getClass()
                    .getMethod("accessSecretVersion", accessReqClass);
            // Method.invoke wraps any SDK exception in InvocationTargetException, so the real SDK
            // error arrives as the cause in the generic catch below.
            Object response = accessMethod.invoke(smClient, request);

            // response.getPayload().getData().toStringUtf8()
            Object payload = response.getClass().getMethod("getPayload").invoke(response);
            Object data = payload.getClass().getMethod("getData").invoke(payload);
            String value = (String) data.getClass().getMethod("toStringUtf8").invoke(data);

            // An empty payload is reported as missing, so a version holding zero bytes throws
            // SecretNotFoundException rather than returning "".
            if (value == null || value.isEmpty()) {
                throw new SecretNotFoundException(key);
            }
            return value;
        } catch (SecretNotFoundException e) {
            // Rethrown unchanged so the generic catch below does not wrap a not-found result into
            // SecretAccessException.
            throw e;
        } catch (Exception e) {
            // The wrapped SDK exception is matched by class name, since the SDK types are not
            // referenced at compile time.
            if (e.getCause() != null && e.getCause().getClass().getName().contains("NotFoundException")) {
                throw new SecretNotFoundException(key, e.getCause());
            }
            throw new SecretAccessException(
                    "Failed to retrieve secret '" + key + "' from GCP Secret Manager: "
                            + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (smClient != null) {
            try {
                smClient.getClass().getMethod("close").invoke(smClient);
            } catch (Exception e) {
                log.warn("Error closing GCP Secret Manager client", e);
            }
        }
    }

    // --- Reflection-based SDK interaction ---

    private Object buildClient() throws Exception {
        // SecretManagerServiceClient.create()
        Class<?> clientClass = Class.forName(
                "com.google.cloud.secretmanager.v1.SecretManagerServiceClient");
        // No credentials or settings are passed, so the client library's default configuration
        // applies.
        return clientClass.getMethod("create").invoke(null);
    }

    private static String requireConfig(Map<String, Object> config, String key) {
        Object value = config.get(key);
        // Blank strings count as missing, so a project-id of "  " fails here, before any client is
        // built.
        if (value == null || value.toString().isBlank()) {
            throw new SecretAccessException("Required GCP config missing: " + key);
        }
        return value.toString();
    }
}
