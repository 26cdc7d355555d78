/*
 * Represents every kind of JSON-RPC message in one immutable class. Jackson builds it through the
 * annotated constructor when reading and writes it through toJson. Which kind a message is follows
 * only from which fields are null, so the factories, the is-methods and toJson must agree. A
 * method marks a request or notification, and a message without a method is a response.
 */
package com.cydato.mcp.server.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON-RPC 2.0 message: a request (method and id), a notification (method, no id), or a
 * response (id with a result or an error).
 */
public final class JsonRpcMessage {

    private static final String VERSION = "2.0";

    private final Object id;
    private final String method;
    private final Map<String, Object> params;
    private final Object result;
    private final Map<String, Object> error;

    /**
     * The jsonrpc value read from input is accepted but not stored. Output always writes VERSION
     * instead.
     */
    @JsonCreator
    JsonRpcMessage(@JsonProperty("jsonrpc") String jsonrpc,
                   @JsonProperty("id") Object id,
                   @JsonProperty("method") String method,
                   @JsonProperty("params") Map<String, Object> params,
                   @JsonProperty("result") Object result,
                   @JsonProperty("error") Map<String, Object> error) {
        this.id = id;
        this.method = method;
        this.params = params;
        this.result = result;
        this.error = error;
    }

    public static JsonRpcMessage response(Object id, Object result) {
        return new JsonRpcMessage(VERSION, id, null, null, result, null);
    }

    /**
     * Passes null data, so the error object has only code and message.
     */
    public static JsonRpcMessage error(Object id, int code, String message) {
        return error(id, code, message, null);
    }

    public static JsonRpcMessage error(Object id, int code, String message, Object data) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        // data is added only when non-null, so error objects leave the key out rather than sending
        // "data": null.
        if (data != null) error.put("data", data);
        return new JsonRpcMessage(VERSION, id, null, null, null, error);
    }

    public static JsonRpcMessage notification(String method, Map<String, Object> params) {
        return new JsonRpcMessage(VERSION, null, method, params, null, null);
    }

    public Object getId() { return id; }
    public String getMethod() { return method; }
    public Map<String, Object> getParams() { return params; }
    public Object getResult() { return result; }
    public Map<String, Object> getError() { return error; }

    /**
     * A message with both method and id is a request, method without id is a notification, and one
     * with no method is a response. toJson uses the same test to decide whether to write result.
     */
    public boolean isRequest() { return method != null && id != null; }
    public boolean isNotification() { return method != null && id == null; }

    /**
     * The wire form. A response always carries its id, null included; requests and notifications
     * leave out what they do not have.
     */
    @JsonValue
    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("jsonrpc", VERSION);
        // A response keeps "id" even when it is null. The HTTP transport's parse-error reply
        // relies on this, since it has no request id to echo.
        if (id != null || method == null) json.put("id", id);
        if (method != null) json.put("method", method);
        if (params != null) json.put("params", params);
        if (error != null) json.put("error", error);
        else if (method == null) json.put("result", result);
        return json;
    }
}
