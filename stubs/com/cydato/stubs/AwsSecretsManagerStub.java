package com.cydato.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for AWS Secrets Manager: answers the {@code GetSecretValue} call of the AWS JSON 1.1
 * protocol ({@code POST /}, {@code X-Amz-Target: secretsmanager.GetSecretValue}) on a free
 * loopback port, for the real AWS SDK pointed at it by its endpoint-URL setting.
 * <p>
 * The data file is JSON mapping a secret id to its secret string; an object value is sent as its
 * JSON text, e.g. {@code {"app/config": {"api-token": "s3cr3t"}}}. It is read again on every
 * request. An unknown id gets HTTP 400 {@code ResourceNotFoundException}. Signatures are not
 * checked.
 * <p>
 * Run beside the server: {@code java -cp target/test-classes:target/streamflow-mcp-1.0.0.jar
 * com.cydato.stubs.AwsSecretsManagerStub secrets.json} prints the endpoint URL to pass as
 * {@code -Daws.endpointUrlSecretsManager=...}.
 */
public final class AwsSecretsManagerStub implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String REGION = "us-east-1";

    private final HttpServer server;
    private final Path dataFile;

    public AwsSecretsManagerStub(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint URL for the SDK's {@code aws.endpointUrlSecretsManager} setting. */
    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !"secretsmanager.GetSecretValue"
                    .equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                send(exchange, 400, Map.of("__type", "UnknownOperationException",
                        "message", "Only secretsmanager.GetSecretValue is served"));
                return;
            }
            String secretId = JSON.readTree(exchange.getRequestBody()).path("SecretId").asText();
            JsonNode secret = JSON.readTree(dataFile.toFile()).get(secretId);
            if (secret == null) {
                send(exchange, 400, Map.of("__type", "ResourceNotFoundException",
                        "message", "Secrets Manager can't find the specified secret."));
                return;
            }
            send(exchange, 200, Map.of(
                    "ARN", "arn:aws:secretsmanager:" + REGION + ":000000000000:secret:" + secretId,
                    "Name", secretId,
                    "SecretString", secret.isTextual() ? secret.asText() : JSON.writeValueAsString(secret),
                    "VersionId", "00000000-0000-0000-0000-000000000001"));
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: AwsSecretsManagerStub <secrets.json>");
            System.exit(2);
        }
        AwsSecretsManagerStub stub = new AwsSecretsManagerStub(Path.of(args[0]));
        System.out.println("AWS Secrets Manager stand-in listening on " + stub.endpoint());
    }
}
