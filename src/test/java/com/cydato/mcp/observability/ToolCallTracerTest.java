/*
 * Exercises ToolCallTracer, which feeds one ToolCallMetrics and one ToolCallAuditLog from the same
 * calls. For each call, traceStart returns the Instant that traceEnd later takes together with the
 * response. A denial goes through traceDenied alone, with no start. The test checks how each
 * outcome is counted per tool and how each call becomes an audit record carrying the request's
 * fields and metadata.
 */
package com.cydato.mcp.observability;

import com.cydato.mcp.observability.ToolCallMetrics.MetricSnapshot;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolCallResponse.ContentBlock;

import io.opentelemetry.context.Context;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ToolCallTracerTest {

    @Test
    void recordsSuccessFailureTimeoutAndDenialInMetricsAndAuditLog() {
        ToolCallMetrics metrics = new ToolCallMetrics();
        ToolCallAuditLog auditLog = new ToolCallAuditLog(100);
        ToolCallTracer tracer = new ToolCallTracer(metrics, auditLog);

        ToolCallRequest ok = request("c1");
        Instant start = tracer.traceStart(ok);
        tracer.traceEnd(ok, ToolCallResponse.success("c1", "lookup",
                List.of(ContentBlock.text("a"), ContentBlock.json(Map.of("b", 1))), Duration.ZERO), start);

        ToolCallRequest failed = request("c2");
        start = tracer.traceStart(failed);
        tracer.traceEnd(failed, ToolCallResponse.error("c2", "lookup", "backend said no", Duration.ZERO), start);

        // This call differs from the failed one only in its error text, yet the snapshot counts it
        // under timeoutCalls and not failedCalls, so the class is chosen from the message.
        ToolCallRequest slow = request("c3");
        start = tracer.traceStart(slow);
        tracer.traceEnd(slow, ToolCallResponse.error("c3", "lookup",
                "Tool execution timed out after 1s", Duration.ZERO), start);

        tracer.traceDenied(request("c4"), "policy:DENY");
        // The ended spans are no longer current on this thread.
        assertSame(Context.root(), Context.current());

        MetricSnapshot snap = metrics.getSnapshot("lookup");
        // The denial is kept out of totalCalls and counted only in deniedCalls, so the total is 3
        // and the success rate is 1 success over 3 calls.
        assertEquals(3, snap.totalCalls());
        assertEquals(1, snap.successCalls());
        assertEquals(1, snap.failedCalls());
        assertEquals(1, snap.timeoutCalls());
        assertEquals(1, snap.deniedCalls());
        assertEquals(1.0 / 3, snap.successRate(), 1e-9);

        List<ToolCallRecord> records = auditLog.getRecords();
        assertEquals(List.of("c1", "c2", "c3", "c4"), records.stream().map(ToolCallRecord::callId).toList());
        ToolCallRecord success = records.get(0);
        assertTrue(success.success());
        assertNull(success.errorMessage());
        // The count is 2 because the success response at the first traceEnd carried one text block
        // and one json block.
        assertEquals("2", success.metadata().get("content_blocks"));
        assertEquals("node-7", success.nodeId());
        assertEquals("backend said no", records.get(1).errorMessage());
        ToolCallRecord denied = records.get(3);
        assertFalse(denied.success());
        assertEquals("DENIED: policy:DENY", denied.errorMessage());
        assertEquals(Map.of("denied", "true"), denied.metadata());
        // Three failures: the error c2, the timeout c3 and the denial c4, which is recorded as
        // unsuccessful.
        assertEquals(3, auditLog.getFailures().size());
        assertEquals(4, auditLog.getByExecution("exec-1").size());
    }

    /**
     * Every request shares tool "lookup", graph, execution "exec-1", node "node-7" and correlation
     * id, and differs only in call id, so all metrics land under one tool and all records under
     * one execution.
     */
    private static ToolCallRequest request(String callId) {
        return new ToolCallRequest(callId, "lookup", Map.of("id", 1),
                "graph-1", "exec-1", "prod", "node-7", "corr-1");
    }
}
