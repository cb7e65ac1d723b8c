package com.lannetia.app.mcp;

import org.json.JSONObject;

/**
 * Builds JSON-RPC 2.0 response objects for MCP request dispatching.
 */
public class MCPJsonRpc {

    /**
     * Written into the "jsonrpc" member of every response built here.
     */
    public static final String JSONRPC_VERSION = "2.0";

    // Standard JSON-RPC 2.0 error codes
    public static final int PARSE_ERROR = -32700;
    /**
     * Codes in the range -32000 to -32099 are left for implementation-defined server errors; the
     * bridge uses -32001.
     */
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;

    /**
     * Build a successful JSON-RPC 2.0 response.
     *
     * @param id     the request id (echoed back)
     * @param result the result payload (typically a {@link JSONObject} or String)
     * @return a JSON object ready to send as an HTTP response body
     */
    public static JSONObject successResponse(Object id, Object result) {
        // The result is stored as given, without copying it or checking its type.
        JSONObject response = new JSONObject();
        response.put("jsonrpc", JSONRPC_VERSION);
        response.put("id", id);
        response.put("result", result);
        return response;
    }

    /**
     * Build an error JSON-RPC 2.0 response.
     *
     * @param id           the request id
     * @param code         the error code (one of the static constants above, or application-defined)
     * @param message      a short human-readable error description
     * @return a JSON object ready to send as an HTTP response body
     */
    public static JSONObject errorResponse(Object id, int code, String message) {
        // Omits the optional "data" member.
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);

        JSONObject response = new JSONObject();
        response.put("jsonrpc", JSONRPC_VERSION);
        response.put("id", id);
        response.put("error", error);
        return response;
    }

    /**
     * Build an error JSON-RPC 2.0 response with additional data.
     *
     * @param id             the request id
     * @param code           the error code
     * @param message        a short human-readable error description
     * @param data           additional error data (e.g. a string or JSONObject)
     * @return a JSON object ready to send as an HTTP response body
     */
    public static JSONObject errorResponse(Object id, int code, String message, Object data) {
        // If data is null, JSONObject.put removes the key, so the reply ends up without "data".
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        error.put("data", data);

        JSONObject response = new JSONObject();
        response.put("jsonrpc", JSONRPC_VERSION);
        response.put("id", id);
        response.put("error", error);
        return response;
    }
}
