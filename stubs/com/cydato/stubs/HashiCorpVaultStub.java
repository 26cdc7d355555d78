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
 * Stand-in for a HashiCorp Vault server: answers the KV version 2 read
 * {@code GET /v1/{mount}/data/{path}} that HashiCorpSecretProvider sends, on a free loopback port.
 * <p>
 * The data file is JSON mapping {@code "{mount}/{path}"} to the secret's fields, e.g.
 * {@code {"secret/app": {"api-token": "s3cr3t"}}}; it is read again on every request. A request
 * without the expected {@code X-Vault-Token} gets 403, an unknown secret 404.
 * <p>
 * Run beside the server: {@code java -cp target/test-classes:target/streamflow-mcp-1.0.0.jar
 * com.cydato.stubs.HashiCorpVaultStub data.json my-token} prints the address to configure.
 */
public final class HashiCorpVaultStub implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Path dataFile;
    private final String token;

    public HashiCorpVaultStub(Path dataFile, String token) throws IOException {
        this.dataFile = dataFile;
        this.token = token;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::read);
        server.start();
    }

    /** The base address to put in {@code vault.config.address}. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void read(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/data/", 2);
            if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 2) {
                send(exchange, 405, Map.of("errors", new String[] {"unsupported request"}));
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
                send(exchange, 403, Map.of("errors", new String[] {"permission denied"}));
            } else {
                JsonNode fields = JSON.readTree(dataFile.toFile()).get(parts[0] + "/" + parts[1]);
                if (fields == null) {
                    send(exchange, 404, Map.of("errors", new String[0]));
                } else {
                    send(exchange, 200, Map.of("data", Map.of("data", fields,
                            "metadata", Map.of("version", 1))));
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: HashiCorpVaultStub <data.json> <token>");
            System.exit(2);
        }
        HashiCorpVaultStub stub = new HashiCorpVaultStub(Path.of(args[0]), args[1]);
        System.out.println("HashiCorp Vault stand-in listening on " + stub.address());
    }
}
