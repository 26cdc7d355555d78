package com.cydato.mcp.observability;

import java.io.Closeable;
import java.time.Instant;
import java.util.List;

/**
 * SPI for persisting tool call audit records to durable storage.
 *
 * <p>Implementations control where audit records go (file, database, avro topic,
 * external system). The {@link ToolCallAuditLog} can optionally delegate to an
 * {@code AuditPersistence} to write every recorded tool call to a backing store
 * that survives process restarts.
 *
 * <p>Implementations:
 * <ul>
 *   <li>{@link FileAuditPersistence} — append-only JSONL file</li>
 *   <li>{@link CompositeAuditPersistence} — fans out to several delegates</li>
 *   <li>Application-specific: avro sink, REST webhook, database, etc.</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>{@code
 * AuditPersistence persistence = new FileAuditPersistence(Path.of("var/audit/mcp-calls.jsonl"));
 * ToolCallAuditLog auditLog = new ToolCallAuditLog(10000, persistence);
 *
 * // Every call is now persisted to the file automatically
 * auditLog.record(record);
 * }</pre>
 *
 * @see ToolCallAuditLog
 * @see FileAuditPersistence
 */
public interface AuditPersistence extends Closeable {

    /**
     * Persists a single tool call record to durable storage.
     *
     * <p>Called synchronously within {@link ToolCallAuditLog#record(ToolCallRecord)}.
     * Implementations should be efficient (buffered I/O, batch writes) and
     * exception-safe (failures must not crash the calling thread).
     *
     * @param record the tool call record to persist
     */
    void persist(ToolCallRecord record);

    /**
     * Reads back all persisted records for a time range.
     *
     * <p>Full-scan implementations may be slow for large files. Override
     * with indexed access where performance matters.
     *
     * @param from inclusive start of the time range
     * @param to   exclusive end of the time range
     * @return records within the time range, in append order
     */
    List<ToolCallRecord> load(Instant from, Instant to);

    /**
     * Reads back all persisted records.
     * Convenience method that calls {@link #load(Instant, Instant)} with
     * {@code Instant.EPOCH} to {@code Instant.MAX}.
     *
     * @return all persisted records in append order
     */
    default List<ToolCallRecord> loadAll() {
        // The upper bound is exclusive, so a record stamped exactly Instant.MAX is left out, and
        // records stamped before the epoch are never returned.
        return load(Instant.EPOCH, Instant.MAX);
    }

    /**
     * Returns the total number of persisted records.
     *
     * @return count of records (may be approximate for some implementations)
     */
    long count();

    /**
     * Flushes any buffered writes to durable storage.
     * No-op for implementations that write through immediately.
     */
    default void flush() {
        // no-op by default
    }

    /**
     * Closes any resources held by this persistence implementation.
     * Flushes pending writes and releases file handles / connections.
     *
     * <p>Default delegates to {@link #flush()}. Implementations with
     * additional resources should override.
     */
    @Override
    default void close() {
        // This default only flushes. Implementations that hold file handles or connections must
        // override close, or those resources stay open.
        flush();
    }
}
