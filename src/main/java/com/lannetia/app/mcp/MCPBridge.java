/*
 * Relays JSON-RPC messages between standard input/output and an HTTP MCP endpoint. The constructor
 * reads one line at a time from stdin, POSTs it with a bearer token to the server URL, and writes
 * the response body to stdout as one line. A non-200 status becomes a JSON-RPC error carrying the
 * request id, so a stdio client still gets a reply. main builds the URL from the --port, --token
 * and --log arguments. configCommandLine builds the command that launches this bridge as a
 * separate process, choosing among a macOS bundle, a jar layout and the running JVM's classpath.
 */
package com.lannetia.app.mcp;

import com.lannetia.app.FLApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MCPBridge {

    /**
     * The shutdown hook clears this flag to stop the read loop; it starts true so the loop runs
     * until input handling ends or the process is terminated.
     */
    boolean isRunning = true;
    String serverURL;
    HttpClient mcpClient;

    BufferedReader reader = null;
    BufferedWriter writer = null;
    /**
     * Stays null when no log path is given, and log then does nothing.
     */
    FileWriter logger = null;

    /**
     * The whole relay loop runs inside the constructor, so construction returns only once the loop
     * has ended and both stdio streams are closed.
     */
    public MCPBridge(String serverURL, String token, String logPath) {

        this.serverURL = serverURL;
        mcpClient = HttpClient
                .newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .build();

        HttpRequest request;
        HttpResponse<String> response = null;
        String lineIn = "";

        try {
            reader = new BufferedReader(new InputStreamReader(System.in));
            writer = new BufferedWriter(new OutputStreamWriter(System.out));

            if (logPath != null)
                logger = new FileWriter(logPath, true);

            // The hook runs when the JVM shuts down and flips isRunning, so the loop stops on its
            // next check.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log("SIGTERM received. Cleaning up resources...");
                isRunning = false;
            }));

            while (!Thread.interrupted() && isRunning) {

                // Polls with ready() and a 10 ms sleep instead of blocking in readLine, so the
                // loop can notice isRunning and interrupts between lines.
                if (reader.ready() == false) {

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException exception) {
                        break;
                    }

                } else {

                    lineIn = reader.readLine();

                    if (lineIn.isBlank())
                        continue; // Ignore whitespace

                    log("Read: " + lineIn);

                    // Create and send a POST request
                    request = HttpRequest
                            .newBuilder()
                            .uri(URI.create(serverURL))
                            .header("Authorization", "Bearer " + token)
                            .POST(HttpRequest.BodyPublishers.ofString(lineIn + '\n'))
                            .build();

                    // send blocks until the whole response is read; an IOException or interrupt
                    // here leaves the loop through the outer catch, which still closes the
                    // streams.
                    response = mcpClient.send(request, HttpResponse.BodyHandlers.ofString());

                    // Check response
                    if (response.statusCode() == 200) {

                        String res = response.body();
                        log("Response Body: " + res);
                        // Each response is written as a single line and flushed at once, so the
                        // client reading stdout sees it without waiting for the buffer to fill.
                        writer.append(res);
                        writer.append('\n');
                        writer.flush();

                    } else {

                        log("Request failed with status: " + response.statusCode());

                        // StdIO MCP servers respond to every request, so
                        // fabricate an error response allowing the bridge
                        // to continue to function.

                        try {
                            // The id comes from the original request so the fabricated error
                            // matches it; a line that isn't a JSON object, or has no id, throws
                            // JSONException and no reply is written.
                            JSONObject lineJSON = new JSONObject(lineIn);
                            int httpError = response.statusCode();
                            // Default for any other status; for example a 500 yields code -32603
                            // with httpStatusCode 500 in data.
                            int errorCode = MCPJsonRpc.INTERNAL_ERROR;

                            // -32001 is a server-defined error code
                            if (httpError == 404 || httpError == 403)
                                errorCode = -32001;
                            else if (httpError == 404)
                                errorCode = MCPJsonRpc.METHOD_NOT_FOUND;
                            else if (httpError == 504)
                                errorCode = -32001;

                            JSONObject error = new JSONObject();
                            error.put("jsonrpc", MCPJsonRpc.JSONRPC_VERSION);
                            error.put("id", lineJSON.get("id"));

                            JSONObject internalError = new JSONObject();
                            internalError.put("code", errorCode);
                            internalError.put("message", "MCP server returned an error.");

                            JSONObject errorData = new JSONObject();
                            errorData.put("httpStatusCode", httpError);
                            internalError.put("data", errorData);

                            error.put("error", internalError);

                            writer.append(error.toString());
                            writer.append('\n');
                            writer.flush();

                        } catch (JSONException exception) {
                            // Unable to respond. Carry on..
                        }

                        continue;
                    }
                }
            }
        } catch (IOException x) {
        } catch (InterruptedException x) {

        } finally {

            // Runs on every exit path, including exceptions, so the stdio streams are always
            // closed.
            try {
                if (reader != null)
                    reader.close();
                if (writer != null)
                    writer.close();
            } catch (IOException x) {
            } // Ignore error on close
        }

    }

    /**
     * Writes one line per message and flushes so the log stays current if the process ends
     * abruptly; write errors are swallowed so logging never stops the relay.
     */
    private void log(String str) {

        try {
            if (logger != null) {
                logger.write(str);
                logger.write('\n');
                logger.flush();
            }
        } catch (IOException x) { // Errors don't count..
        }
    }

    /**
     * Checks the macOS bundle directory first, then the bundled jar, and finally falls back to the
     * running JVM; every variant ends with the port and token arguments.
     */
    public static List<String> configCommandLine(McpClientTarget target, int port) {

        // Try to locate jars in same directory to run bridge.

        // Running inside a macOS application bundle..
        File path = new File("Contents/MacOS");

        // The path is relative, so this test depends on the current working directory.
        if (path.exists()) {

            return List.of(path.getAbsolutePath() + "/LanneTiaApp", "--mcp=" + port, tokenArg());

        } else {

            // Running from a released jar or jpackage..
            File jarloc = FLApplication.myApp().getFSResourcePath("flying_logic.jar");

            if (jarloc != null) {

                File jsonLoc = FLApplication.myApp().getFSResourcePath("json.jar");

                String javaPath = "java";

                // On Windows the executable name needs the .exe suffix.
                if (File.separatorChar == '\\')
                    javaPath += ".exe";

                // Uses the jre/bin folder beside the main jar rather than the JVM that is
                // currently running.
                javaPath = jarloc.getParentFile().getAbsolutePath() + File.separator + "jre" + File.separator + "bin"
                        + File.separator + javaPath;

                return List.of(javaPath, "-cp",
                        jarloc.getAbsolutePath() + File.pathSeparatorChar + jsonLoc.getAbsolutePath(),
                        "com.lannetia.app.mcp.MCPBridge", "--port=" + port, tokenArg());
            }
        }

        // Running in an IDE.

        String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator+"java";

        if (File.separatorChar == '\\')
            javaPath += ".exe";

        // Locate classes and dependencies from their code sources

        String classpath = codeSourcePath(MCPBridge.class);
        // Both code sources go on the classpath: the directory or jar holding this class, and the
        // one holding the org.json library.
        String jsonPath = codeSourcePath(JSONObject.class);

        return List.of(javaPath, "-cp", classpath + File.pathSeparator + jsonPath,
                "com.lannetia.app.mcp.MCPBridge", "--port=" + port, tokenArg());
    }

    /** The running server's bearer token, handed to the bridge on its command line. */
    private static String tokenArg() {
        return "--token=" + MCPServer.getInstance().getBearerToken();
    }

    private static String codeSourcePath(Class<?> c) {

        // Prefer the decoded file path; fall back to the raw URL path
        // if the location cannot be converted.

        try {
            // toURI decodes escapes such as %20 in the location, which getPath would leave
            // encoded.
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (Exception x) {
            return c.getProtectionDomain().getCodeSource().getLocation().getPath();
        }
    }

    public static void main(String[] args) {

        String url = null, token = null, log = null;

        for (String s : args) {

            if (s.startsWith("--port="))
                url = "http://127.0.0.1:" + s.substring(7) + "/mcp";
            else if (s.startsWith("--token="))
                token = s.substring(8);
            else if (s.startsWith("--log="))
                log = s.substring(6);
        }

        // Without a --port argument no bridge is started and main simply returns.
        if (url != null)
            new MCPBridge(url, token, log);
    }
}
