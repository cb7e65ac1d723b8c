package com.lannetia.app.mcp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a tool invocation, serialized into MCP content format.
 *
 * Success results contain a value and captured stdout.
 * Error results contain an error message and optional stdout.
 */
public class MCPToolResult {

    private final boolean mOk;
    private final Object mResult;
    private final String mStdout;
    private final String mErrorMessage;
    private String mDocumentId;
    private String mDocumentPath;

    private MCPToolResult(boolean ok, Object result, String stdout, String errorMessage) {
        mOk = ok;
        mResult = result;
        mStdout = stdout;
        mErrorMessage = errorMessage;
    }

    /** Creates a success result with a value and stdout. */
    public static MCPToolResult success(Object value, String stdout) {
        return new MCPToolResult(true, value, stdout, null);
    }

    /** Creates an error result with a message. */
    public static MCPToolResult error(String message) {
        return new MCPToolResult(false, null, null, message);
    }

    /** Creates an error result with a message and stdout. */
    public static MCPToolResult error(String message, String stdout) {
        return new MCPToolResult(false, null, stdout, message);
    }

    /** Attaches document metadata to this result. */
    public MCPToolResult withDocument(String documentId, String documentPath) {
        mDocumentId = documentId;
        mDocumentPath = documentPath;
        return this;
    }

    public boolean isError() {
        return !mOk;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getValue() {
        return (mResult != null) ? mResult.toString() : null;
    }

    /**
     * Converts this result to an MCP tool result object with a
     * {@code content} array of text items.
     */
    public JSONObject toMCPResult() {
        JSONObject result = new JSONObject();

        StringBuilder text = new StringBuilder();
        if (mOk) {
            if (mResult != null) {
                text.append(mResult.toString());
            }
            if (mStdout != null && mStdout.length() > 0) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append("[stdout]\n").append(mStdout);
            }
            if (text.length() == 0) {
                text.append("Script executed successfully.");
            }
        } else {
            text.append("Error: ").append(mErrorMessage != null ? mErrorMessage : "Unknown error");
            if (mStdout != null && mStdout.length() > 0) {
                text.append("\n[stdout]\n").append(mStdout);
            }
        }

        JSONObject textItem = new JSONObject();
        textItem.put("type", "text");
        textItem.put("text", text.toString());

        JSONArray content = new JSONArray();
        content.put(textItem);

        // Document metadata goes in a second text item, so the first item holds only the result or
        // error text.
        if (mDocumentId != null) {
            StringBuilder docText = new StringBuilder();
            docText.append("documentId: ").append(mDocumentId);
            if (mDocumentPath != null) {
                docText.append("\ndocumentPath: ").append(mDocumentPath);
            }
            JSONObject docItem = new JSONObject();
            docItem.put("type", "text");
            docItem.put("text", docText.toString());
            content.put(docItem);
        }

        result.put("content", content);

        // isError is included only for failures; success results omit the key.
        if (!mOk) {
            result.put("isError", true);
        }

        return result;
    }
}
