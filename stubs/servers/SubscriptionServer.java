/*
 * Stand-in for the subscription (licence) server that fl.subscription.url and the other licence
 * addresses of the fl.* bundle point at (http://127.0.0.1:47811/...). It refuses every request:
 * HTTP 403 with the reply line "BAD: refused", so the program stays unregistered and read-only.
 *
 * Run: java stubs/servers/SubscriptionServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SubscriptionServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 47811;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      byte[] body = "BAD: refused\n".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(403, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("subscription stand-in refusing on 127.0.0.1:" + port);
  }
}
