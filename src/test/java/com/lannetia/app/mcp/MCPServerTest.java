/*
 * Starts the shared MCP server once on a free port and talks to it over HTTP with JSON-RPC bodies,
 * with and without its bearer token. The second test runs the stdin-to-server bridge on its own
 * thread, with System.in and System.out swapped for in-memory streams, and parses the relayed
 * reply. Both tests use the same server instance, which is started before them and stopped after.
 */
package com.lannetia.app.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MCP server on loopback, and the bridge that relays stdin lines to it with the server's token. */
class MCPServerTest {
  /**
   * The singleton instance, so these tests share it with any other code in the same JVM.
   */
  static MCPServer server = MCPServer.getInstance();

  @BeforeAll
  static void start() {
    // Port 0 lets the server take any free port; the tests learn which one from the endpoint URL.
    server.start(0);
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  private static HttpResponse<String> post(String body, String token) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.getEndpointUrl())).POST(HttpRequest.BodyPublishers.ofString(body));
    // With a null token no Authorization header is sent, which the tests use for the unauthorized
    // case.
    if (token != null) {
      b.header("Authorization", "Bearer " + token);
    }
    return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static JSONObject call(String method, String params) throws Exception {
    // Every call uses id 7 and the server's current token, and must get HTTP 200 before its body
    // is parsed.
    HttpResponse<String> r = post("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}", server.getBearerToken());
    assertEquals(200, r.statusCode());
    return new JSONObject(r.body());
  }

  @Test
  void answersOnLoopbackWithTheToken() throws Exception {
    assertTrue(server.getEndpointUrl().startsWith("http://127.0.0.1:"));
    assertEquals("2025-03-26", call("initialize", "{}").getJSONObject("result").getString("protocolVersion"));
    assertTrue(call("tools/list", "{}").getJSONObject("result").getJSONArray("tools").toString().contains("fl_execute_python"));
    JSONObject summary = call("tools/call", "{\"name\":\"fl_get_api_summary\",\"arguments\":{\"class_name\":\"Document\"}}");
    assertFalse(summary.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text").isEmpty());
    // -32601 is the JSON-RPC code for method not found; an unknown method still gets HTTP 200 with
    // an error object.
    assertEquals(-32601, call("no/such", "{}").getJSONObject("error").getInt("code"));
    // A missing or wrong token is refused with 401 at the HTTP level.
    assertEquals(401, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}", null).statusCode());
    assertEquals(401, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}", "wrong").statusCode());
  }

  @Test
  void bridgeRelaysWithTheTokenFromItsCommandLine() throws Exception {
    String tokenArg = "--token=" + server.getBearerToken();
    InputStream oldIn = System.in;
    PrintStream oldOut = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"ping\"}\n".getBytes(StandardCharsets.UTF_8)));
    System.setOut(new PrintStream(out, true));
    // The regex keeps only the digits between the last colon and /mcp, so the URL must end with
    // the port followed by /mcp.
    String port = server.getEndpointUrl().replaceAll(".*:(\\d+)/mcp", "$1");
    Thread bridge = new Thread(() -> MCPBridge.main(new String[] { "--port=" + port, tokenArg }));
    try {
      bridge.start();
      // Polls every 10 ms, up to 500 times (about five seconds), until a full line has been
      // written.
      for (int i = 0; i < 500 && !out.toString(StandardCharsets.UTF_8).contains("\n"); i++) {
        Thread.sleep(10);
      }
      // The bridge may still be waiting for input, so it is interrupted and given two seconds to
      // end.
      bridge.interrupt();
      bridge.join(2000);
    } finally {
      // The streams are restored in finally so a failure cannot leave later tests with the swapped
      // ones.
      System.setIn(oldIn);
      System.setOut(oldOut);
    }
    JSONObject reply = new JSONObject(out.toString(StandardCharsets.UTF_8).trim());
    assertEquals(3, reply.getInt("id"));
    assertTrue(reply.has("result"), reply.toString());
  }
}
