package com.cydato.mcp.observability;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory audit log for tool calls with optional durable persistence.
 *
 * <p>Stores every tool call in a bounded buffer that drops the oldest
 * records once full. When an {@link AuditPersistence} backend is
 * configured, every recorded call is also written to durable storage
 * (file, database, avro topic, etc.).
 *
 * <p>Supports filtering, auditing, and compliance queries.
 *
 * <p>Example:
 * <pre>{@code
 * // In-memory only (default)
 * ToolCallAuditLog auditLog = new ToolCallAuditLog(10000);
 *
 * // With file persistence
 * AuditPersistence persistence = new FileAuditPersistence(Path.of("var/audit/mcp-calls.jsonl"));
 * ToolCallAuditLog auditLog = new ToolCallAuditLog(10000, persistence);
 *
 * // Record a call (writes to memory AND persistence if configured)
 * auditLog.record(callRecord);
 *
 * // Query
 * List<ToolCallRecord> calls = auditLog.getByTool("get-wiki-search");
 * List<ToolCallRecord> session = auditLog.getByExecution("exec-123");
 * List<ToolCallRecord> failures = auditLog.getFailures();
 * }</pre>
 *
 * @see ToolCallRecord
 * @see ToolCallMetrics
 * @see AuditPersistence
 */
public class ToolCallAuditLog {

    private final int maxRecords;
    /**
     * Every add or remove copies the whole backing array, so record costs O(maxRecords). Readers
     * iterate a snapshot without locking.
     */
    private final CopyOnWriteArrayList<ToolCallRecord> records = new CopyOnWriteArrayList<>();
    private final AuditPersistence persistence;

    /**
     * Creates an in-memory audit log with a maximum buffer size, no persistence backend.
     *
     * @param maxRecords maximum number of records to keep in memory
     */
    public ToolCallAuditLog(int maxRecords) {
        this(maxRecords, null);
    }

    /**
     * Creates an audit log with persistence backend.
     *
     * @param maxRecords maximum number of records to keep in memory
     * @param persistence optional persistence backend (null for in-memory only)
     */
    public ToolCallAuditLog(int maxRecords, AuditPersistence persistence) {
        // maxRecords is not checked. With 0 or a negative value, every record is trimmed right
        // after being added, while persistence still receives every record.
        this.maxRecords = maxRecords;
        this.persistence = persistence;
    }

    /**
     * Creates a default audit log with 10,000 record capacity, no persistence.
     */
    public ToolCallAuditLog() {
        this(10_000, null);
    }

    /**
     * Records a completed tool call. Writes to both in-memory buffer
     * and on-disk persistence (if configured).
     *
     * @param record the call record
     */
    public void record(ToolCallRecord record) {
        // The record is added before trimming, so the oldest entries at index 0 are dropped first.
        // A capacity of 3 holding A,B,C becomes B,C,D after D is added.
        // Add and trim run as one step, so concurrent records drop only what is over capacity.
        synchronized (records) {
            records.add(record);
            while (records.size() > maxRecords) {
                records.remove(0);
            }
        }
        // Persistence runs synchronously on the caller's thread, after the in-memory add. A
        // persistence failure does not undo the in-memory entry.
        if (persistence != null) {
            persistence.persist(record);
        }
    }

    /**
     * Returns all records (most recent last).
     */
    public List<ToolCallRecord> getRecords() {
        // This is a live read-only view. It reflects records added or trimmed after the call.
        return Collections.unmodifiableList(records);
    }

    /**
     * Returns records filtered by tool name.
     */
    public List<ToolCallRecord> getByTool(String toolName) {
        // A null toolName argument matches no record.
        return records.stream()
            .filter(r -> r.toolName().equals(toolName))
            .toList();
    }

    /**
     * Returns records for a specific execution ID.
     */
    public List<ToolCallRecord> getByExecution(String executionId) {
        return records.stream()
            .filter(r -> r.executionId().equals(executionId))
            .toList();
    }

    /**
     * Returns records for a specific graph ID.
     */
    public List<ToolCallRecord> getByGraph(String graphId) {
        return records.stream()
            .filter(r -> r.graphId().equals(graphId))
            .toList();
    }

    /**
     * Returns records that resulted in failures.
     */
    public List<ToolCallRecord> getFailures() {
        return records.stream()
            .filter(r -> !r.success())
            .toList();
    }

    /**
     * Returns the number of records currently stored.
     */
    public int size() {
        return records.size();
    }

    /**
     * Clears all records. Does NOT delete persisted data.
     */
    public void clear() {
        // Persisted data is untouched, so loadAll on the backend still returns cleared records.
        records.clear();
    }

    /**
     * Returns the persistence backend, or null if in-memory only.
     */
    public AuditPersistence getPersistence() {
        return persistence;
    }
}
