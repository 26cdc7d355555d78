package com.cydato.mcp.observability;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AuditPersistenceTest {

    private static final Instant T0 = Instant.parse("2025-01-01T10:00:00Z");

    private static ToolCallRecord record(String callId, int minutes, boolean success) {
        return new ToolCallRecord(callId, "lookup", "graph-1", "exec-1", "prod", "node-1", "corr-1",
                success, Duration.ofMillis(42), success ? null : "boom",
                T0.plusSeconds(60L * minutes), Map.of("region", "eu"));
    }

    @Test
    void fileAuditJsonlIsReadBackByANewInstanceByTimeRange(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("audit/calls.jsonl");
        List<ToolCallRecord> written = List.of(record("c1", 0, true), record("c2", 5, false), record("c3", 10, true));
        try (FileAuditPersistence first = new FileAuditPersistence(file)) {
            ToolCallAuditLog auditLog = new ToolCallAuditLog(10, first);
            written.forEach(auditLog::record);
        }
        assertEquals(3, Files.readAllLines(file).size());

        FileAuditPersistence reopened = new FileAuditPersistence(file);
        assertEquals(3, reopened.count());
        assertEquals(written, reopened.loadAll());
        // from is inclusive, to exclusive.
        assertEquals(List.of(written.get(1)), reopened.load(T0.plusSeconds(300), T0.plusSeconds(600)));

        reopened.persist(record("c4", 20, true));
        assertEquals(4, reopened.count());
        reopened.close();

        // A malformed line is counted on open but skipped on load.
        Files.writeString(file, "not json\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        FileAuditPersistence third = new FileAuditPersistence(file);
        assertEquals(5, third.count());
        assertEquals(List.of("c1", "c2", "c3", "c4"),
                third.loadAll().stream().map(ToolCallRecord::callId).toList());
        third.close();
    }

    /** A delegate that keeps what it is given, or throws on every call when failing. */
    private static final class Sink implements AuditPersistence {
        final List<ToolCallRecord> records = new ArrayList<>();
        final boolean failing;
        boolean closed;

        Sink(boolean failing) { this.failing = failing; }

        @Override public void persist(ToolCallRecord record) {
            if (failing) throw new IllegalStateException("disk gone");
            records.add(record);
        }
        @Override public List<ToolCallRecord> load(Instant from, Instant to) { return List.copyOf(records); }
        @Override public long count() { return records.size(); }
        @Override public void close() {
            closed = true;
            if (failing) throw new IllegalStateException("close failed");
        }
    }

    @Test
    void compositeWritesToEveryDelegateDespiteFailuresAndReadsFromTheFirst(@TempDir Path dir) {
        FileAuditPersistence primary = new FileAuditPersistence(dir.resolve("primary.jsonl"));
        Sink broken = new Sink(true);
        Sink tail = new Sink(false);
        tail.persist(record("only-tail", 0, true));

        CompositeAuditPersistence composite = new CompositeAuditPersistence(primary, broken, tail);
        composite.persist(record("c1", 1, true));

        assertEquals(List.of("c1"), composite.loadAll().stream().map(ToolCallRecord::callId).toList());
        assertEquals(1, composite.count());
        assertEquals(List.of("only-tail", "c1"), tail.records.stream().map(ToolCallRecord::callId).toList());

        composite.close();
        assertTrue(broken.closed);
        assertTrue(tail.closed);
    }
}
