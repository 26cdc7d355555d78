package com.cydato.mcp.observability;

import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenTelemetry-backed structured logger for MCP tool calls.
 *
 * <p>Emits structured trace events for every tool call including:
 * <ul>
 *   <li><b>call_id</b> — unique call correlation ID</li>
 *   <li><b>tool_name</b> — which tool was called</li>
 *   <li><b>caller_graph</b> — which SFG invoked the tool</li>
 *   <li><b>node_id</b> — which SFG node in the graph</li>
 *   <li><b>correlation_id</b> — links tool calls to application trace</li>
 *   <li><b>execution_id</b> — SFG execution instance</li>
 *   <li><b>duration_ms</b> — end-to-end call latency</li>
 *   <li><b>success</b> — whether the call succeeded</li>
 * </ul>
 *
 * <p>Example:
 * <pre>{@code
 * ToolCallTracer tracer = new ToolCallTracer(metrics, auditLog);
 *
 * // Wrap any tool call with tracing
 * Instant start = tracer.traceStart(request);
 * ToolCallResponse response = executeToolCall(request);
 * tracer.traceEnd(request, response, start);
 * }</pre>
 *
 * @see ToolCallMetrics
 * @see ToolCallAuditLog
 */
public class ToolCallTracer {

    private static final Logger log = LoggerFactory.getLogger(ToolCallTracer.class);

    private final ToolCallMetrics metrics;
    private final ToolCallAuditLog auditLog;
    private final Tracer otelTracer;
    /** The scope traceStart opened on this thread, closed by traceEnd. */
    private final ThreadLocal<Scope> currentScope = new ThreadLocal<>();

    /**
     * Creates a new tracer.
     *
     * @param metrics  the metrics aggregator to update
     * @param auditLog the audit log to append to
     */
    public ToolCallTracer(ToolCallMetrics metrics, ToolCallAuditLog auditLog) {
        this.metrics = metrics;
        this.auditLog = auditLog;
        // The instrumentation name and version are fixed and taken from the global OpenTelemetry
        // instance when the tracer is constructed.
        this.otelTracer = GlobalOpenTelemetry.getTracer("streamflow-mcp", "1.0.0");
    }

    /**
     * Logs the start of a tool call and returns the start timestamp.
     *
     * @param request the tool call request
     * @return the timestamp to pass to {@link #traceEnd}
     */
    public Instant traceStart(ToolCallRequest request) {
        Instant start = Instant.now();
        Span span = otelTracer.spanBuilder("mcp.tool/" + request.toolName())
                .setSpanKind(SpanKind.CLIENT)
                .setAttribute("mcp.call_id", request.callId())
                .setAttribute("mcp.tool_name", request.toolName())
                .setAttribute("mcp.graph_id", request.callerGraph())
                .setAttribute("mcp.execution_id", request.executionId())
                .setAttribute("mcp.node_id", request.nodeId())
                .setAttribute("mcp.correlation_id", request.correlationId())
                .setAttribute("mcp.environment", request.environment())
                .startSpan();
        // traceEnd finds this span through Span.current(), so traceStart and traceEnd must run on
        // the same thread with no other span made current in between.
        currentScope.set(span.makeCurrent());
        log.info("[MCP-TRACE] START call_id={} tool={} graph={} node={} execution={} correlation={} env={}",
                request.callId(), request.toolName(), request.callerGraph(),
                request.nodeId(), request.executionId(),
                request.correlationId(), request.environment());

        // This raises totalCalls. Every traceStart must be followed by traceEnd, or the call
        // counts as not successful.
        metrics.recordCallStart(request.toolName());
        return start;
    }

    /**
     * Logs the completion of a tool call and records metrics + audit.
     *
     * @param request  the original request
     * @param response the tool call response (success or error)
     * @param startTime the timestamp returned by {@link #traceStart}
     */
    public void traceEnd(ToolCallRequest request, ToolCallResponse response, Instant startTime) {
        // The record timestamp is startTime, so audit records are ordered by call start rather
        // than completion.
        Duration duration = Duration.between(startTime, Instant.now());
        // Metadata is copied so the response is not modified. A response key named content_blocks
        // is overwritten by the count.
        Map<String, String> meta = new LinkedHashMap<>(response.metadata());
        meta.put("content_blocks", String.valueOf(response.content().size()));

        ToolCallRecord record = new ToolCallRecord(
            request.callId(),
            request.toolName(),
            request.callerGraph(),
            request.executionId(),
            request.environment(),
            request.nodeId(),
            request.correlationId(),
            !response.isError(),
            duration,
            response.isError() ? extractError(response) : null,
            startTime,
            meta
        );

        // OpenTelemetry span
        Span span = Span.current();
        span.setAttribute("mcp.duration_ms", duration.toMillis());
        span.setAttribute("mcp.success", !response.isError());
        if (response.isError()) {
            String errorMsg = record.errorMessage();
            // A timeout is recognized only by the case-sensitive text "timed out" in the error.
            // Any other error counts as a failure, and both use the measured elapsed time.
            boolean isTimeout = errorMsg != null && errorMsg.contains("timed out");
            span.setStatus(StatusCode.ERROR, record.errorMessage());
            span.setAttribute("mcp.error_message", record.errorMessage());
            log.warn("[MCP-TRACE] FAIL  call_id={} tool={} graph={} node={} correlation={} duration={}ms error={}",
                    request.callId(), request.toolName(), request.callerGraph(),
                    request.nodeId(), request.correlationId(),
                    duration.toMillis(), record.errorMessage());
            if (isTimeout) {
                metrics.recordCallTimeout(request.toolName(), duration);
            } else {
                metrics.recordCallFailure(request.toolName(), duration);
            }
        } else {
            span.setStatus(StatusCode.OK);
            log.info("[MCP-TRACE] OK    call_id={} tool={} graph={} node={} correlation={} duration={}ms",
                    request.callId(), request.toolName(), request.callerGraph(),
                    request.nodeId(), request.correlationId(), duration.toMillis());
            metrics.recordCallSuccess(request.toolName(), duration);
        }
        // The span ends before the audit write, so persistence time is not part of the span or the
        // recorded duration.
        span.end();
        // Closing the scope makes the ended span no longer current on this thread.
        Scope scope = currentScope.get();
        if (scope != null) {
            scope.close();
            currentScope.remove();
        }

        auditLog.record(record);
    }

    /**
     * Logs a denied tool call.
     *
     * @param request the denied request
     * @param reason  reason for denial (e.g., "policy:DENY")
     */
    public void traceDenied(ToolCallRequest request, String reason) {
        // The denied span is started and ended immediately and never made current, so it does not
        // affect Span.current() for other calls.
        Span span = otelTracer.spanBuilder("mcp.tool/" + request.toolName() + "/denied")
                .setSpanKind(SpanKind.CLIENT)
                .setAttribute("mcp.call_id", request.callId())
                .setAttribute("mcp.tool_name", request.toolName())
                .setAttribute("mcp.graph_id", request.callerGraph())
                .setAttribute("mcp.node_id", request.nodeId())
                .setAttribute("mcp.correlation_id", request.correlationId())
                .setAttribute("mcp.denied", true)
                .setAttribute("mcp.denied_reason", reason)
                .startSpan();
        span.setStatus(StatusCode.ERROR, "DENIED: " + reason);
        span.end();
        log.warn("[MCP-TRACE] DENY  call_id={} tool={} graph={} node={} correlation={} reason={}",
                request.callId(), request.toolName(), request.callerGraph(),
                request.nodeId(), request.correlationId(), reason);

        // No recordCallStart is made here, so denied calls are not part of totalCalls or
        // successRate.
        metrics.recordCallDenied(request.toolName());

        // The denied record has zero duration, is timestamped now, and is marked with denied=true
        // metadata.
        auditLog.record(new ToolCallRecord(
            request.callId(),
            request.toolName(),
            request.callerGraph(),
            request.executionId(),
            request.environment(),
            request.nodeId(),
            request.correlationId(),
            false,
            Duration.ZERO,
            "DENIED: " + reason,
            Instant.now(),
            Map.of("denied", "true")
        ));
    }

    private String extractError(ToolCallResponse response) {
        // Only the first text block is used as the error message. Without a text block, the result
        // is "unknown error".
        return response.content().stream()
            .filter(b -> "text".equals(b.type()))
            .map(b -> b.data().toString())
            .findFirst()
            .orElse("unknown error");
    }
}
