/*
 * Runs version checks against a local HTTP server that serves whatever answer a test stores. The
 * results are read from the notifications the checker posts. An observer on the default
 * notification center keeps the four result notifications in a queue. Each check waits up to ten
 * seconds for one result and then turns the checker off. The last test runs the same check through
 * the Help menu's update action, on the application object that the test documents install.
 */
package com.lorrerel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lannetia.app.scripting.TestDocuments;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VersionCheckerTest {
  /**
   * The queue is shared between the thread that delivers notifications and the test thread, which
   * polls it with a timeout.
   */
  private static final BlockingQueue<Notification> sResults = new LinkedBlockingQueue<>();
  /**
   * The server's handler thread reads this answer after the test thread sets it, so the field is
   * volatile.
   */
  private static volatile String sBody;
  private static HttpServer sServer;

  @BeforeAll
  static void startServer() throws Exception {
    // Registered before any checker, so it hears each result ahead of the checkers' dialog observers;
    // other tests' notifications are left out.
    List<String> results = List.of(VersionChecker.UPDATE_AVAILABLE_NOTIFICATION, VersionChecker.NO_UPDATE_NEEDED_NOTIFICATION,
        VersionChecker.ERROR_CONNECTING_TO_UPDATE_SERVER, VersionChecker.UNKNOWN_ERROR);
    NotificationCenter.defaultCenter().addObserver(n -> {
      if (results.contains(n.name())) {
        sResults.add(n);
      }
    }, null, null, true);
    // Binding to the loopback address with port 0 lets the system pick a free port. The URLs below
    // read that port back from the server.
    sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    sServer.createContext("/version.json", exchange -> {
      byte[] body = sBody.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // The exact body length is sent as the content length, so the client reads a complete,
      // fixed-size response.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    sServer.start();
  }

  @AfterAll
  static void stopServer() {
    sServer.stop(0);
  }

  /** Runs the background check of a checker at version 5.0 against the given answer. */
  private static Notification check(String body) throws Exception {
    sBody = body;
    // Clearing the queue first means a late result from an earlier check cannot answer this one.
    sResults.clear();
    URL url = new URL("http://127.0.0.1:" + sServer.getAddress().getPort() + "/version.json");
    VersionChecker checker = new VersionChecker(url, url, VersionNumber.parse("5.0"), "Test/5.0", true, null) {
      @Override
      protected long getLaunchDelay() {
        return 0L;
      }
    };
    checker.setWindowParent(() -> null);
    // poll returns null if no result arrives within ten seconds, and the assertion below turns
    // that into a failure. The checker is turned off first so it cannot run again.
    Notification result = sResults.poll(10, TimeUnit.SECONDS);
    checker.setCheckingEnabled(false);
    assertNotNull(result);
    return result;
  }

  @Test
  void newerVersionIsAnUpdateAndTheRunningOneIsNot() throws Exception {
    Notification update = check("{\"version\": \"5.1\", \"changes\": \"Faster layout.\"}");
    assertEquals(VersionChecker.UPDATE_AVAILABLE_NOTIFICATION, update.name());
    // An update carries a HashMap that holds the parsed VersionNumber and the changes text.
    HashMap<?, ?> info = (HashMap<?, ?>) update.object();
    assertEquals(VersionNumber.parse("5.1"), info.get(VersionChecker.VERSION_KEY));
    assertEquals("Faster layout.", info.get(VersionChecker.CHANGES_KEY));

    // An answer of the running version 5.0 is not an update.
    assertEquals(VersionChecker.NO_UPDATE_NEEDED_NOTIFICATION, check("{\"version\": \"5.0\", \"changes\": \"\"}").name());
  }

  @Test
  void malformedAnswerIsAConnectionError() throws Exception {
    // A version that does not parse is reported as a connection error, not as an unknown error.
    assertEquals(VersionChecker.ERROR_CONNECTING_TO_UPDATE_SERVER, check("{\"version\": \"five\"}").name());
  }

  /** Help's update item runs the application's checker by hand; it hears that the running version is current. */
  @Test
  void helpMenuChecksForUpdates() throws Exception {
    sBody = "{\"version\": \"5.0\", \"changes\": \"\"}";
    sResults.clear();
    TestDocuments.installApp();
    URL url = new URL("http://127.0.0.1:" + sServer.getAddress().getPort() + "/version.json");
    // The application object is created without running a constructor, so zOrder is given an empty
    // map here.
    Field windows = AbstractApplication.class.getDeclaredField("zOrder");
    windows.setAccessible(true);
    windows.set(AbstractApplication.app(), new LinkedHashMap<>());
    Field checker = AbstractApplication.class.getDeclaredField("mVersionChecker");
    checker.setAccessible(true);
    // This checker is built with false where check() passes true, so the result below comes from
    // the help action.
    checker.set(AbstractApplication.app(), new VersionChecker(url, url, VersionNumber.parse("5.0"), "Test/5.0", false, null));
    try {
      Action[] help = new HelpMenu("Test").makeAboutActions();
      // The action runs on the event dispatch thread, and the test waits until actionPerformed
      // returns.
      SwingUtilities.invokeAndWait(() -> help[help.length - 1].actionPerformed(null));
      Notification result = sResults.poll(10, TimeUnit.SECONDS);
      assertNotNull(result);
      assertEquals(VersionChecker.NO_UPDATE_NEEDED_NOTIFICATION, result.name());
    } finally {
      // The application object is shared by later tests, so the checker field is reset even when
      // an assertion fails.
      checker.set(AbstractApplication.app(), null);
    }
  }
}
