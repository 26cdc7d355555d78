/*
 * Appends every record to a JSONL file as one JSON line and flushes it at once. Reading back
 * rescans the whole file and keeps records whose timestamp falls in [from, to). Writes, flush and
 * close take the write lock, and load takes the read lock, so a scan never sees a half-written
 * line. After close the writer is null: persist then logs an error and drops the record, while
 * load still reads the file through its own stream. The toMap and fromJson pair fixes the line's
 * field names and value formats.
 */
package com.cydato.mcp.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only JSONL file-based audit persistence.
 *
 * <p>Each tool call record is serialized as a single JSON line and appended
 * to the backing file. The file is opened in {@code APPEND} mode with a
 * buffered writer for performance. Thread-safe via a read-write lock:
 * writes use the write lock, reads use the read lock.
 *
 * <p>On construction, any existing records in the file are counted but
 * not loaded into memory — the caller should use {@link #load(Instant, Instant)}
 * to read them back if needed.
 *
 * <p>File format (one JSON object per line):
 * <pre>{@code
 * {"callId":"...","toolName":"...","graphId":"...","executionId":"...","environment":"...","nodeId":"...","correlationId":"...","success":true,"durationMs":42,"errorMessage":null,"timestamp":"2024-01-01T00:00:00Z","metadata":{}}
 * }</pre>
 *
 * <p>Example:
 * <pre>{@code
 * AuditPersistence persistence = new FileAuditPersistence(Path.of("var/audit/mcp-calls.jsonl"));
 * ToolCallAuditLog auditLog = new ToolCallAuditLog(10000, persistence);
 *
 * // Every recorded call is now written to the file
 * auditLog.record(record);
 *
 * // On shutdown
 * persistence.close();
 * }</pre>
 *
 * @see AuditPersistence
 * @see ToolCallAuditLog
 */
public class FileAuditPersistence implements AuditPersistence {

    private static final Logger log = LoggerFactory.getLogger(FileAuditPersistence.class);

    /**
     * recordCount is atomic so count() can read it without the lock. It starts at the non-blank
     * line count of an existing file and grows by one per successful persist.
     */
    private final Path filePath;
    private final ObjectMapper mapper;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final AtomicLong recordCount = new AtomicLong();
    /**
     * Null once close has run. It is read and replaced only under the write lock.
     */
    private BufferedWriter writer;

    /**
     * Creates a file-based audit persistence writer.
     * The parent directories are created if they don't exist.
     *
     * @param filePath the JSONL file path
     */
    public FileAuditPersistence(Path filePath) {
        this.filePath = Objects.requireNonNull(filePath, "filePath");
        this.mapper = new ObjectMapper()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Opening happens inside the constructor, so an unreadable or uncreatable file makes
        // construction throw UncheckedIOException instead of failing on the first persist.
        init();
    }

    private void init() {
        try {
            Path parent = filePath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Only blank lines are excluded from the count, so malformed lines still count even
            // though load skips them. For example, a file with lines "{...}", "", "garbage" starts
            // at 2.
            if (Files.exists(filePath)) {
                try (Stream<String> lines = Files.lines(filePath, StandardCharsets.UTF_8)) {
                    recordCount.set(lines.filter(l -> !l.isBlank()).count());
                }
            }
            // CREATE plus APPEND keeps earlier records and adds new lines after them; the file is
            // created if absent.
            writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            log.info("Audit persistence opened: {} ({} existing records)", filePath, recordCount.get());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to open audit file: " + filePath, e);
        }
    }

    @Override
    public void persist(ToolCallRecord record) {
        lock.writeLock().lock();
        try {
            // Serialization runs before the closed check, so a closed writer and a JSON failure
            // both end in the IOException handler below.
            String json = mapper.writeValueAsString(toMap(record));
            if (writer == null) {
                throw new IOException("audit file is closed");
            }
            writer.write(json);
            writer.newLine();
            // Flushing per record puts the line on disk right away, so a concurrent-free load,
            // which opens the file separately, sees it immediately.
            writer.flush();
            // Counted only after the write and flush succeed, so a failed persist leaves count()
            // unchanged.
            recordCount.incrementAndGet();
        } catch (IOException e) {
            // Failures are logged and swallowed rather than rethrown, so the calling thread is
            // never interrupted by I/O problems.
            log.error("Failed to persist audit record callId={}: {}", record.callId(), e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<ToolCallRecord> load(Instant from, Instant to) {
        lock.readLock().lock();
        try {
            if (!Files.exists(filePath)) {
                return List.of();
            }
            List<ToolCallRecord> result = new ArrayList<>();
            try (Stream<String> lines = Files.lines(filePath, StandardCharsets.UTF_8)) {
                lines.filter(line -> !line.isBlank())
                    .forEach(line -> {
                        try {
                            ToolCallRecord record = fromJson(line);
                            Instant ts = record.timestamp();
                            // From is inclusive and to is exclusive. With from=10:00 and to=11:00,
                            // a record stamped 10:00 is kept and one stamped 11:00 is not.
                            if (!ts.isBefore(from) && ts.isBefore(to)) {
                                result.add(record);
                            }
                        } catch (Exception e) {
                            // Any per-line exception, such as bad JSON or a missing timestamp,
                            // skips only that line, and the scan continues.
                            log.warn("Skipping malformed audit line: {}", e.getMessage());
                        }
                    });
            }
            return Collections.unmodifiableList(result);
        } catch (IOException e) {
            log.error("Failed to read audit file: {}", e.getMessage());
            return List.of();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public long count() {
        return recordCount.get();
    }

    @Override
    public void flush() {
        lock.writeLock().lock();
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            log.error("Failed to flush audit file: {}", e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Nulling the writer makes a second close a no-op and turns later persist calls into logged
     * errors.
     */
    @Override
    public void close() {
        lock.writeLock().lock();
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
                log.info("Audit persistence closed: {} ({} total records)", filePath, recordCount.get());
            }
        } catch (IOException e) {
            log.error("Failed to close audit file: {}", e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the file path used for persistence.
     */
    public Path getFilePath() {
        return filePath;
    }

    // -- JSON serialization (flat maps, no Jackson reflection on records) --

    private Map<String, Object> toMap(ToolCallRecord r) {
        // LinkedHashMap keeps keys in the order shown in the file format. Duration is stored as
        // whole milliseconds, so sub-millisecond precision is lost. The timestamp is the ISO-8601
        // text from Instant.toString, which Instant.parse in fromJson reads back.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("callId", r.callId());
        map.put("toolName", r.toolName());
        map.put("graphId", r.graphId());
        map.put("executionId", r.executionId());
        map.put("environment", r.environment());
        map.put("nodeId", r.nodeId());
        map.put("correlationId", r.correlationId());
        map.put("success", r.success());
        map.put("durationMs", r.duration().toMillis());
        map.put("errorMessage", r.errorMessage());
        map.put("timestamp", r.timestamp().toString());
        map.put("metadata", r.metadata());
        return map;
    }

    @SuppressWarnings("unchecked")
    private ToolCallRecord fromJson(String json) throws JsonProcessingException {
        // Parsing into a plain Map gives Integer or Long for numbers, hence the Number cast for
        // durationMs. Absent keys map as follows: nodeId and correlationId become "unknown",
        // durationMs becomes 0, and success becomes false unless it is exactly JSON true.
        Map<String, Object> map = mapper.readValue(json, Map.class);
        return new ToolCallRecord(
            (String) map.get("callId"),
            (String) map.get("toolName"),
            (String) map.get("graphId"),
            (String) map.get("executionId"),
            (String) map.get("environment"),
            (String) map.getOrDefault("nodeId", "unknown"),
            (String) map.getOrDefault("correlationId", "unknown"),
            Boolean.TRUE.equals(map.get("success")),
            Duration.ofMillis(((Number) map.getOrDefault("durationMs", 0)).longValue()),
            (String) map.get("errorMessage"),
            Instant.parse((String) map.get("timestamp")),
            toStringMap((Map<String, Object>) map.getOrDefault("metadata", Map.of()))
        );
    }

    /**
     * Non-string metadata values are stored as their toString, so a JSON number 5 becomes "5".
     * Null values stay null.
     */
    private Map<String, String> toStringMap(Map<String, Object> raw) {
        Map<String, String> result = new LinkedHashMap<>();
        raw.forEach((k, v) -> result.put(k, v == null ? null : v.toString()));
        return result;
    }
}
