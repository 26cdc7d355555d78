/*
 * Sends one HTTP request per execute() call to a fixed base URL and returns the response body as a
 * ToolResult. execute() validates the method, path and body inputs, keeps the resolved URI under
 * the base URL, consults a circuit breaker, then runs a retry loop with exponential backoff. A 2xx
 * response resets the breaker, while non-retried error statuses, exhausted retries and unexpected
 * exceptions each count one failure against it. Breaker state is an atomic counter plus a volatile
 * open timestamp shared by all calls on the instance. close() releases the HttpClient built in the
 * constructor.
 */
package com.cydato.mcp.connector;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.tool.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP Tool implementation that calls an external REST API.
 *
 * <p>Includes request timeout, retry with exponential backoff,
 * response size truncation, circuit breaker, and input validation.
 */
public class RestApiConnector implements Tool, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RestApiConnector.class);
    private static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * A response longer than this is cut to this many bytes and marked as truncated.
     */
    private static final long DEFAULT_MAX_RESPONSE_BYTES = 10 * 1024 * 1024; // 10 MB
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(30);

    // Circuit breaker defaults
    private static final int DEFAULT_CB_FAILURE_THRESHOLD = 5;
    private static final Duration DEFAULT_CB_RESET_TIMEOUT = Duration.ofSeconds(30);

    private final String name;
    private final String description;
    private final String baseUrl;
    private final HttpClient httpClient;
    private final Map<String, String> defaultHeaders;
    private final int maxRetries;
    private final long maxResponseBytes;
    private final Duration requestTimeout;

    // Circuit breaker state
    private final int cbFailureThreshold;
    private final Duration cbResetTimeout;
    /**
     * Shared by every call on this instance: the run of consecutive counted failures, and below it
     * the wall-clock millisecond at which the circuit opened, where 0 means not open.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private volatile long circuitOpenedAt = 0;

    public RestApiConnector(String name, String description, String baseUrl) {
        this(name, description, baseUrl, Map.of());
    }

    public RestApiConnector(String name, String description, String baseUrl,
                            Map<String, String> defaultHeaders) {
        this(name, description, baseUrl, defaultHeaders,
                DEFAULT_MAX_RETRIES, DEFAULT_MAX_RESPONSE_BYTES, DEFAULT_REQUEST_TIMEOUT,
                DEFAULT_CB_FAILURE_THRESHOLD, DEFAULT_CB_RESET_TIMEOUT);
    }

    /**
     * Rejects a blank name or base URL, negative retries, a non-positive size limit or threshold,
     * and null timeouts; zero retries means a single attempt.
     */
    public RestApiConnector(String name, String description, String baseUrl,
                            Map<String, String> defaultHeaders,
                            int maxRetries, long maxResponseBytes, Duration requestTimeout,
                            int cbFailureThreshold, Duration cbResetTimeout) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("RestApiConnector name must not be null or blank");
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("RestApiConnector baseUrl must not be null or blank");
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must not be negative, got: " + maxRetries);
        }
        if (maxResponseBytes <= 0) {
            throw new IllegalArgumentException("maxResponseBytes must be positive, got: " + maxResponseBytes);
        }
        if (requestTimeout == null) {
            throw new IllegalArgumentException("requestTimeout must not be null");
        }
        if (cbResetTimeout == null) {
            throw new IllegalArgumentException("cbResetTimeout must not be null");
        }
        if (cbFailureThreshold <= 0) {
            throw new IllegalArgumentException("cbFailureThreshold must be positive, got: " + cbFailureThreshold);
        }

        this.name = name;
        this.description = description != null ? description : "";
        this.baseUrl = baseUrl;
        // Headers are copied once into an immutable map, and null means no default headers.
        this.defaultHeaders = defaultHeaders != null ? Map.copyOf(defaultHeaders) : Map.of();
        this.maxRetries = maxRetries;
        this.maxResponseBytes = maxResponseBytes;
        this.requestTimeout = requestTimeout;
        this.cbFailureThreshold = cbFailureThreshold;
        this.cbResetTimeout = cbResetTimeout;
        // Only the connect timeout is set on the client; the per-request timeout is applied to
        // each request inside the retry loop.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .build();
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getDescription() { return description; }

    @Override
    public ToolResult execute(Map<String, Object> input) {
        Instant start = Instant.now();

        // Validate input parameters
        String method;
        String path;
        String body;
        try {
            // Method defaults to GET and path to "/" when their keys are absent, and a non-String
            // value fails at once with zero duration. Body may be any object and is sent as its
            // toString() text.
            method = extractString(input, "method", "GET");
            path = extractString(input, "path", "/");
            body = input != null ? asString(input.get("body")) : null;
        } catch (IllegalArgumentException e) {
            return ToolResult.failure(name, e.getMessage(), Duration.ZERO);
        }

        // Reached when "method" is present with a null value, since extractString returns null
        // instead of the default in that case.
        if (method == null) {
            return ToolResult.failure(name, "HTTP method must not be null", Duration.ZERO);
        }

        // Build the URI
        URI uri;
        try {
            uri = URI.create(baseUrl + path);
            if (!isWithinBase(URI.create(baseUrl), uri)) {
                return ToolResult.failure(name,
                        "Path must stay within base URL: %s".formatted(path),
                        Duration.ZERO);
            }
        } catch (IllegalArgumentException e) {
            return ToolResult.failure(name,
                    "Invalid URI: %s%s — %s".formatted(baseUrl, path, e.getMessage()),
                    Duration.ZERO);
        }

        // Check circuit breaker
        if (isCircuitOpen()) {
            return ToolResult.failure(name,
                    "Circuit breaker open — too many consecutive failures. Retry after cooldown.",
                    Duration.ZERO);
        }

        // Retry loop with exponential backoff
        Exception lastException = null;
        // Makes up to maxRetries + 1 attempts. Before attempt n (n ≥ 1) it sleeps 2^(n-1) seconds,
        // so the defaults wait 1, 2 and 4 seconds, about 7 seconds in all before the last try.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            if (attempt > 0) {
                try {
                    long backoffMs = (long) Math.pow(2, attempt - 1) * 1000;
                    Thread.sleep(backoffMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Duration elapsed = Duration.between(start, Instant.now());
                    return ToolResult.failure(name, "Interrupted during retry backoff", elapsed);
                }
            }

            try {
                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                        .uri(uri)
                        .timeout(requestTimeout);

                // A default Content-Type is held back here and set only for POST and PUT below, so
                // GET and DELETE requests carry no Content-Type header.
                defaultHeaders.forEach((k, v) -> {
                    if (!"Content-Type".equalsIgnoreCase(k)) {
                        requestBuilder.header(k, v);
                    }
                });

                // Method matching ignores case, and any method other than POST, PUT and DELETE is
                // sent as GET. POST and PUT send an empty body when none was given, with
                // application/json as the default content type.
                HttpRequest request = switch (method.toUpperCase()) {
                    case "POST" -> {
                        requestBuilder.POST(HttpRequest.BodyPublishers.ofString(
                                body != null ? body : ""))
                                .header("Content-Type", defaultHeaders.getOrDefault("Content-Type", "application/json"));
                        yield requestBuilder.build();
                    }
                    case "PUT" -> {
                        requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(
                                body != null ? body : ""))
                                .header("Content-Type", defaultHeaders.getOrDefault("Content-Type", "application/json"));
                        yield requestBuilder.build();
                    }
                    case "DELETE" -> requestBuilder.DELETE().build();
                    default -> requestBuilder.GET().build();
                };

                HttpResponse<InputStream> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());
                // At most one byte past the limit is read, so an oversized body is never held whole.
                byte[] bytes;
                try (InputStream in = response.body()) {
                    // The length is capped at Integer.MAX_VALUE because readNBytes takes an int.
                    bytes = in.readNBytes((int) Math.min(maxResponseBytes + 1, Integer.MAX_VALUE));
                }

                Duration elapsed = Duration.between(start, Instant.now());

                // Truncate oversized responses
                String responseBody = new String(bytes, 0, (int) Math.min(bytes.length, maxResponseBytes),
                        StandardCharsets.UTF_8);
                // E.g. with a 10-byte limit and a 15-byte body, 11 bytes are read, the first 10
                // are decoded and this marker is appended; a body of exactly 10 bytes stays
                // unmarked.
                if (bytes.length > maxResponseBytes) {
                    responseBody += "...[TRUNCATED, exceeded " + maxResponseBytes + " bytes]";
                }

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    onSuccess();
                    return ToolResult.success(name, responseBody, elapsed);
                } else if (isRetryableStatus(response.statusCode()) && attempt < maxRetries) {
                    // A 429, 502, 503 or 504 before the last attempt is retried without counting
                    // against the breaker. On the last attempt it takes the failure branch
                    // instead, so the loop never ends on a status code.
                    lastException = new IOException("HTTP " + response.statusCode());
                    continue;
                } else {
                    // Any other non-2xx status, or a retryable one on the final attempt, is
                    // returned at once with the possibly truncated body and counts as one breaker
                    // failure.
                    onFailure();
                    return ToolResult.failure(name,
                            "HTTP %d: %s".formatted(response.statusCode(), responseBody),
                            elapsed);
                }

            } catch (IOException e) {
                // I/O errors, request timeouts included, are retried. Only the one on the final
                // attempt is counted, after which the loop ends and the summary failure below is
                // returned.
                lastException = e;
                if (attempt == maxRetries) {
                    onFailure();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; an interruption is not counted
                // against the breaker.
                Thread.currentThread().interrupt();
                Duration elapsed = Duration.between(start, Instant.now());
                return ToolResult.failure(name, "Request interrupted: " + e.getMessage(), elapsed);
            } catch (Exception e) {
                // Any other exception, such as a rejected header, ends the loop without retry and
                // counts as one failure.
                Duration elapsed = Duration.between(start, Instant.now());
                log.error("REST API call failed for tool '{}'", name, e);
                onFailure();
                return ToolResult.failure(name,
                        "Request failed: " + e.getMessage(), elapsed);
            }
        }

        // Reached only when the final attempt threw an IOException, because every other path
        // inside the loop returns.
        Duration elapsed = Duration.between(start, Instant.now());
        log.error("REST API call failed after {} retries for tool '{}'", maxRetries, name, lastException);
        return ToolResult.failure(name,
                "Request failed after %d retries: %s".formatted(maxRetries,
                        lastException != null ? lastException.getMessage() : "unknown"),
                elapsed);
    }

    private String extractString(Map<String, Object> input, String key, String defaultValue) {
        if (input == null) return defaultValue;
        Object raw = input.get(key);
        if (raw == null) return input.containsKey(key) ? null : defaultValue;
        if (raw instanceof String s) return s;
        throw new IllegalArgumentException(
                "Parameter '%s' must be a String, got: %s".formatted(key, raw.getClass().getSimpleName()));
    }

    private static boolean isWithinBase(URI base, URI target) {
        // Any change of scheme or host and port is rejected first; raw authorities are compared,
        // so encoded forms must match exactly.
        if (!Objects.equals(base.getScheme(), target.getScheme())
                || !Objects.equals(base.getRawAuthority(), target.getRawAuthority())) {
            return false;
        }
        // normalize() removes "." and ".." segments written literally, and getPath() then decodes
        // the path, so an encoded "%2e%2e" segment that normalize() left in place still shows up
        // as ".." and is rejected.
        URI normalizedTarget = target.normalize();
        String decodedPath = normalizedTarget.getPath();
        if (decodedPath != null) {
            for (String segment : decodedPath.split("/")) {
                if ("..".equals(segment)) {
                    return false;
                }
            }
        }
        String basePath = base.normalize().getRawPath();
        // A base with no path, or only "/", admits every path on the same scheme and authority.
        if (basePath == null || basePath.isEmpty() || "/".equals(basePath)) {
            return true;
        }
        String targetPath = normalizedTarget.getRawPath() != null ? normalizedTarget.getRawPath() : "";
        String trimmedBase = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        // The target must equal the base path or continue it after a "/": with base "/api", "/api"
        // and "/api/users" pass, while "/apix" and "/x" fail.
        return targetPath.equals(trimmedBase) || targetPath.startsWith(trimmedBase + "/");
    }

    private String asString(Object value) {
        if (value == null) return null;
        if (value instanceof String s) return s;
        return value.toString();
    }

    private boolean isRetryableStatus(int statusCode) {
        // These statuses are treated as transient and retried: 429, 502, 503 and 504.
        return statusCode == 429 || statusCode == 503 || statusCode == 502 || statusCode == 504;
    }

    /**
     * Checks if the circuit breaker is open (too many consecutive failures).
     * After cbResetTimeout, the circuit enters half-open state (allows one attempt).
     */
    private boolean isCircuitOpen() {
        // Calls are refused while at least cbFailureThreshold failures are recorded and less than
        // the reset timeout has passed since the circuit opened.
        if (consecutiveFailures.get() >= cbFailureThreshold) {
            long elapsed = System.currentTimeMillis() - circuitOpenedAt;
            if (elapsed < cbResetTimeout.toMillis()) {
                return true;
            }
            // Half-open: allow one attempt by resetting the NEXT threshold
            // (one more failure will immediately re-open)
            consecutiveFailures.set(cbFailureThreshold - 1);
            circuitOpenedAt = 0;
        }
        return false;
    }

    private void onSuccess() {
        consecutiveFailures.set(0);
        circuitOpenedAt = 0;
    }

    private void onFailure() {
        int failures = consecutiveFailures.incrementAndGet();
        // Testing circuitOpenedAt == 0 keeps the first opening time while failures go on arriving,
        // so the cooldown runs from the moment of opening; e.g. with threshold 5 the fifth failure
        // sets it and a sixth leaves it unchanged.
        if (failures >= cbFailureThreshold && circuitOpenedAt == 0) {
            circuitOpenedAt = System.currentTimeMillis();
            log.warn("Circuit breaker OPEN for tool '{}' after {} consecutive failures", name, failures);
        }
    }

    @Override
    public void close() {
        // Closes the HttpClient that this instance built in its constructor.
        httpClient.close();
    }
}
