/*
 * Stand-in for the update server that fl.update.url points at
 * (http://127.0.0.1:47812/version.json). It serves the version document that VersionChecker reads
 * ({"version": ..., "changes": ...}) from a file, stubs/servers/version.json unless another is named.
 *
 * Run: java stubs/servers/UpdateServer.java [port] [file]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 47812;
    Path file = Path.of(args.length > 1 ? args[1] : "stubs/servers/version.json");
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/version.json", exchange -> {
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("update stand-in serving " + file + " on 127.0.0.1:" + port);
  }
}
