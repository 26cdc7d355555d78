package com.cydato.mcp.observability;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit persistence that fans out writes to multiple delegates.
 *
 * <p>Useful for writing audit records to multiple destinations
 * simultaneously — e.g., a local file for compliance and a central
 * audit system for alerting.
 *
 * <p>Reads delegate to the <em>first</em> persistence to avoid
 * ambiguity. Writes, flush, and close fan out to all delegates.
 *
 * <p>Example:
 * <pre>{@code
 * AuditPersistence composite = new CompositeAuditPersistence(
 *     new FileAuditPersistence(Path.of("var/audit/local.jsonl")),
 *     otherPersistence
 * );
 * ToolCallAuditLog auditLog = new ToolCallAuditLog(10000, composite);
 * }</pre>
 *
 * @see AuditPersistence
 */
public class CompositeAuditPersistence implements AuditPersistence {

    private static final Logger log = LoggerFactory.getLogger(CompositeAuditPersistence.class);

    private final List<AuditPersistence> delegates;

    /**
     * Creates a composite persistence that delegates writes to all given delegates.
     *
     * @param delegates the persistence implementations to fan out to
     */
    public CompositeAuditPersistence(AuditPersistence... delegates) {
        Objects.requireNonNull(delegates, "delegates");
        if (delegates.length == 0) {
            throw new IllegalArgumentException("At least one delegate is required");
        }
        // List.of rejects null elements, so a null delegate fails here with NullPointerException
        // rather than on first write.
        this.delegates = List.of(delegates);
    }

    /** Creates a composite persistence from a list of delegates. */
    public CompositeAuditPersistence(List<AuditPersistence> delegates) {
        Objects.requireNonNull(delegates, "delegates");
        if (delegates.isEmpty()) {
            throw new IllegalArgumentException("At least one delegate is required");
        }
        // This is an immutable snapshot. Later changes to the caller's list are not seen, and null
        // elements are rejected.
        this.delegates = List.copyOf(delegates);
    }

    @Override
    public void persist(ToolCallRecord record) {
        for (AuditPersistence delegate : delegates) {
            // Each delegate is isolated. A failure is logged and the remaining delegates still
            // receive the record, so one broken sink does not block the others.
            try {
                delegate.persist(record);
            } catch (Exception e) {
                log.error("Audit persistence delegate {} failed for callId={}: {}",
                        delegate.getClass().getSimpleName(), record.callId(), e.getMessage());
            }
        }
    }

    @Override
    public List<ToolCallRecord> load(Instant from, Instant to) {
        // Reads and counts use only the first delegate, so constructor order matters. Put the
        // store that can be read back first.
        return delegates.getFirst().load(from, to);
    }

    @Override
    public long count() {
        return delegates.getFirst().count();
    }

    @Override
    public void flush() {
        for (AuditPersistence delegate : delegates) {
            try {
                delegate.flush();
            } catch (Exception e) {
                log.error("Flush failed for delegate {}: {}", delegate.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        // Close keeps going past failures so every delegate gets the chance to release its
        // resources.
        for (AuditPersistence delegate : delegates) {
            try {
                delegate.close();
            } catch (Exception e) {
                log.error("Close failed for delegate {}: {}", delegate.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /** Returns the list of delegate persistence implementations. */
    public List<AuditPersistence> getDelegates() {
        // The returned list is immutable.
        return delegates;
    }
}
