package com.google.cloud.secretmanager.v1;

import com.google.api.gax.rpc.NotFoundException;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for GCP Secret Manager's SecretManagerServiceClient, as GcpSecretProvider uses it:
 * {@code accessSecretVersion} reads the properties file named by the system property
 * {@code stub.gcp.secrets}, read again on every call, whose keys are {@code {project}/{secret}}
 * (every version of a secret has the one value). An unknown secret throws NotFoundException, as
 * the SDK does.
 */
public final class SecretManagerServiceClient implements AutoCloseable {

    private static final Pattern NAME =
            Pattern.compile("projects/([^/]+)/secrets/([^/]+)/versions/([^/]+)");

    private SecretManagerServiceClient() {
    }

    public static SecretManagerServiceClient create() {
        return new SecretManagerServiceClient();
    }

    public AccessSecretVersionResponse accessSecretVersion(AccessSecretVersionRequest request) {
        Matcher name = NAME.matcher(request.getName());
        if (!name.matches()) {
            throw new IllegalArgumentException("Invalid secret version name: " + request.getName());
        }
        String file = System.getProperty("stub.gcp.secrets");
        if (file == null) {
            throw new IllegalStateException("Set -Dstub.gcp.secrets=<properties file>");
        }
        Properties secrets = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file))) {
            secrets.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String value = secrets.getProperty(name.group(1) + "/" + name.group(2));
        if (value == null) {
            throw new NotFoundException("Secret [" + request.getName() + "] not found or has no versions.");
        }
        return new AccessSecretVersionResponse(new SecretPayload(ByteString.copyFromUtf8(value)));
    }

    @Override
    public void close() {
    }
}
