package com.lannetia.app.mcp;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.RDocument;
import com.lannetia.app.FLDocument;
import com.lannetia.app.scripting.ScriptingManager;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.imp;

/**
 * Executes Python scripts on the EDT via {@link ScriptingManager},
 * with a timeout and a lock that rejects calls made while another
 * script is still running.
 *
 * This class is thread-safe: only one script may execute at a time.
 */
public class MCPScriptExecutor {

    private static final long LOCK_TIMEOUT_SECONDS = 2;
    private static final long EXEC_TIMEOUT_SECONDS = 60;

    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Executes a Python script on the EDT, targeting the currently
     * active document.
     *
     * @param script the Python source code to execute
     * @param epoch not used by this executor
     * @return the result of script execution
     */
    public MCPToolResult execute(String script, String epoch) {
        return execute(script, epoch, null);
    }

    /**
     * Returns an error if another script is still running after waiting
     * briefly for the lock. Times out after 60 seconds.
     *
     * @param script the Python source code to execute
     * @param epoch not used by this executor
     * @param documentId optional UUID of target open document; {@code null} for top document
     * @return the result of script execution
     */
    public MCPToolResult execute(String script, String epoch, String documentId) {
        // A free lock is taken at once; otherwise the caller waits up to LOCK_TIMEOUT_SECONDS (2
        // s) before giving up with a busy error rather than queueing.
        if (!mLock.tryLock()) {
            // Try with a short timeout instead
            try {
                if (!mLock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    return MCPToolResult.error("Server busy: another script is currently executing.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // caller still sees the interrupt.
                Thread.currentThread().interrupt();
                return MCPToolResult.error("Interrupted while waiting to execute script.");
            }
        }

        // From here on the lock is held, so every exit path must reach the finally block that
        // releases it.
        try {
            CompletableFuture<MCPToolResult> future = new CompletableFuture<>();

            // The script runs on the Swing event thread because it touches the document; this
            // thread only waits on the future.
            SwingUtilities.invokeLater(() -> {
                try {
                    MCPToolResult result = executeOnEDT(script, documentId);
                    future.complete(result);
                } catch (Exception e) {
                    // Exceptions raised on the EDT are turned into an error result, so the waiting
                    // thread always gets a value and never an ExecutionException for them.
                    future.complete(MCPToolResult.error(e.getClass().getName() + ": " + e.getMessage()));
                }
            });

            try {
                // After EXEC_TIMEOUT_SECONDS (60 s) the caller gets a timeout error, but the
                // queued EDT task is not cancelled and may still run or finish later, after the
                // lock has been released.
                return future.get(EXEC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                return MCPToolResult.error("Script execution timed out after " + EXEC_TIMEOUT_SECONDS + " seconds.");
            }
        } catch (Exception e) {
            return MCPToolResult.error("Execution failed: " + e.getMessage());
        } finally {
            // Unlocks even on timeout, so a new script can be accepted while the previous one may
            // still be running on the EDT.
            mLock.unlock();
        }
    }

    @SuppressWarnings("resource")
    private MCPToolResult executeOnEDT(String script, String documentId) {
        FLDocument doc;
        // A null or empty documentId means the top document; a non-empty one that matches no open
        // document is an error rather than a fallback.
        if (documentId != null && !documentId.isEmpty()) {
            doc = findDocumentById(documentId);
            if (doc == null) {
                return MCPToolResult.error("No open document with documentId: " + documentId);
            }
        } else {
            RDocument top = AbstractApplication.app().getTopDocument(true);
            // If the top document is not an FLDocument, the script still runs, with a null
            // document and no document metadata in the result.
            doc = (top instanceof FLDocument) ? (FLDocument) top : null;
        }

        String docUUID = (doc != null) ? doc.getDocumentUUID().toString() : null;
        String docPath = null;
        if (doc != null && doc.myDocumentController() != null) {
            docPath = doc.myDocumentController().getFilePath();
        }

        MCPOutputCapture outputCapture = new MCPOutputCapture();

        HashMap<String, Object> environment = new HashMap<>();
        // The script manager is told to read the Python variable mcpResult as the return value.
        environment.put("variableToReturn", "mcpResult");
        environment.put("scriptmode", "mcp");

        // Without a coding declaration Jython treats the source as ASCII, so non-ASCII text in the
        // script would be rejected.
        String utf8Script = ensureUtf8Encoding(script);
        ByteArrayInputStream scriptStream = new ByteArrayInputStream(utf8Script.getBytes(java.nio.charset.StandardCharsets.UTF_8));

        try {
            PyObject result = ScriptingManager.getManager().executeScript(
                    doc, scriptStream, "<mcp>", environment, outputCapture);
            String stdout = outputCapture.getOutput();
            return MCPToolResult.success(resultText(result), stdout)
                    .withDocument(docUUID, docPath);
        } catch (Exception e) {
            // Output printed before the failure is still returned alongside the error.
            String stdout = outputCapture.getOutput();
            return MCPToolResult.error(e.getClass().getName() + ": " + e.getMessage(), stdout)
                    .withDocument(docUUID, docPath);
        }
    }

    /**
     * Converts a Jython {@link PyObject} result to a compact Java string.
     * Non-string values are serialized as JSON via Python's {@code json} module
     * where possible. Strings and values that cannot be serialized fall back to
     * {@code __tojava__} with {@code toString}.
     */
    static String resultText(PyObject result) {
        if (result == null) {
            return null;
        }
        // PyString skips JSON so a string result comes back as-is rather than quoted; for example
        // 'abc' stays abc instead of "abc".
        if (!(result instanceof PyString)) {
            try {
                // json.dumps gives compact, parseable text for lists, dicts and numbers; for
                // example [1, 2] becomes [1, 2].
                PyObject json = imp.importName("json", true);
                PyObject dumps = json.invoke("dumps", result);
                return dumps.toString();
            } catch (PyException e) {
                // not JSON-serializable — fall through
            }
        }
        // Used for strings and for values json cannot serialize; falls back to the Python repr
        // when there is no Java equivalent.
        Object javaValue = result.__tojava__(Object.class);
        return javaValue != null ? javaValue.toString() : result.toString();
    }

    /**
     * Jython defaults to ASCII source encoding when no coding declaration
     * is found. If the script lacks one, prepend a UTF-8 declaration so
     * strings like "°" and "±" are not rejected.
     */
    private static String ensureUtf8Encoding(String script) {
        // Check the first 200 chars for a coding declaration (PEP 263).
        String head = script.length() > 200 ? script.substring(0, 200) : script;
        // Only the first 200 characters are searched, so a declaration further down is not seen
        // and a second one is prepended. Any occurrence of coding: or coding= in that range
        // counts, even outside a comment.
        if (!head.contains("coding:") && !head.contains("coding=")) {
            return "# -*- coding: utf-8 -*-\n" + script;
        }
        return script;
    }

    private com.lannetia.app.FLDocument findDocumentById(String documentId) {
        for (RDocument doc : AbstractApplication.app().documents()) {
            if (doc instanceof com.lannetia.app.FLDocument) {
                com.lannetia.app.FLDocument fldoc = (com.lannetia.app.FLDocument) doc;
                if (fldoc.getDocumentUUID().toString().equals(documentId)) {
                    return fldoc;
                }
            }
        }
        return null;
    }
}
