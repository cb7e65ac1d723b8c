/*
 * Points user.home at a temporary directory for each test and writes the client config files found
 * under it, in JSON and TOML forms. The tests check the install state reported for a port and that
 * other entries and settings in the file are kept. They also check that uninstall works once and
 * then finds nothing left. Finally, they check that an entry written under one server start goes
 * stale after a restart.
 */
package com.lannetia.app.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.lannetia.app.scripting.TestDocuments;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installing and removing this program's entry in client config files under a temporary home. */
class McpConfigIOTest {
  @TempDir
  Path home;
  String oldHome;
  /**
   * The bridge command line passed to the TOML writer; its port 4567 is what makes that port
   * current and 4568 stale.
   */
  static final List<String> ARGS = List.of("-cp", "a.jar", "com.lannetia.app.mcp.MCPBridge", "--port=4567");

  @BeforeEach
  void setHome() {
    // setProperty returns the previous value, which is kept so resetHome can restore it.
    oldHome = System.setProperty("user.home", home.toString());
  }

  @AfterEach
  void resetHome() {
    System.setProperty("user.home", oldHome);
  }

  @Test
  void jsonEntryCarriesTheServerTokenAndIsRemoved() throws Exception {
    TestDocuments.installApp();
    MCPServer server = MCPServer.getInstance();
    McpClientTarget target = McpClientTarget.COPILOT_CLI;
    File cfg = target.getConfigPath();
    // Before the config directory exists, the state is NO_CONFIG_DIR rather than an error.
    assertEquals(McpClientTarget.InstallState.NO_CONFIG_DIR, target.getInstallState(4567));
    cfg.getParentFile().mkdirs();
    // The file already holds another server and an unrelated setting, both of which install must
    // keep.
    Files.writeString(cfg.toPath(), "{\"mcpServers\":{\"other\":{\"command\":\"x\"}},\"theme\":\"dark\"}");

    // The server runs during install because the entry carries its current token.
    server.start(0);
    try {
      target.install(4567);
      assertEquals(McpClientTarget.InstallState.INSTALLED_CURRENT, target.getInstallState(4567));
      // The same entry, checked against another port, reads as stale.
      assertEquals(McpClientTarget.InstallState.INSTALLED_STALE, target.getInstallState(4568));
      JSONObject saved = new JSONObject(Files.readString(cfg.toPath()));
      JSONObject entry = saved.getJSONObject("mcpServers").getJSONObject("lannetia");
      // The bridge arguments carry the token of the server that is running now.
      assertTrue(entry.getJSONArray("args").toList().contains("--token=" + server.getBearerToken()));
      assertEquals("local", entry.getString("type"));
      assertEquals("dark", saved.getString("theme"));
    } finally {
      server.stop();
    }
    // The first uninstall removes the entry and returns true; the second finds nothing and returns
    // false.
    assertTrue(target.uninstall());
    assertFalse(target.uninstall());
    assertNull(target.getInstalledPort());
    assertTrue(new JSONObject(Files.readString(cfg.toPath())).getJSONObject("mcpServers").has("other"));

    Files.writeString(cfg.toPath(), "{not json");
    // A file that is not valid JSON is reported as MALFORMED rather than throwing.
    assertEquals(McpClientTarget.InstallState.MALFORMED, target.getInstallState(4567));
  }

  @Test
  void tomlTableIsAddedBesideOthersAndRemoved() throws Exception {
    McpClientTarget target = McpClientTarget.CODEX_CLI;
    File cfg = target.getConfigPath();
    cfg.getParentFile().mkdirs();
    Files.writeString(cfg.toPath(), "model = \"m\"\n\n[mcp_servers.other]\ncommand = \"x\"\n");

    // The first command holds a backslash and quotes, which must be escaped in TOML; the second
    // install replaces that table.
    McpConfigIO.writeTomlInstall(cfg, "C:\\java \"q\"", ARGS);
    McpConfigIO.writeTomlInstall(cfg, "java", ARGS);
    assertEquals(McpClientTarget.InstallState.INSTALLED_CURRENT, target.getInstallState(4567));
    assertEquals(McpClientTarget.InstallState.INSTALLED_STALE, target.getInstallState(4568));
    // Exactly one lannetia table must remain after the two installs.
    assertEquals(1, Files.readString(cfg.toPath()).split("\\[mcp_servers.lannetia\\]", -1).length - 1);

    assertTrue(target.uninstall());
    assertFalse(target.uninstall());
    // Uninstall leaves the file exactly as it was before installing, blank line included.
    assertEquals("model = \"m\"\n\n[mcp_servers.other]\ncommand = \"x\"\n", Files.readString(cfg.toPath()));
  }

  /** An entry holds the token of the server start it was installed under; none is installed while the server is stopped. */
  @Test
  void entryFromAnEarlierServerStartIsStale() throws Exception {
    TestDocuments.installApp();
    MCPServer server = MCPServer.getInstance();
    for (McpClientTarget target : List.of(McpClientTarget.CURSOR, McpClientTarget.CODEX_CLI)) {
      target.getConfigPath().getParentFile().mkdirs();
      // With the server stopped, install throws IOException.
      assertThrows(IOException.class, () -> target.install(4567));
      server.start(0);
      target.install(4567);
      server.stop();
      // Restarting gives a new token, so the entry written with the earlier one is stale even for
      // the same port.
      server.start(0);
      assertEquals(McpClientTarget.InstallState.INSTALLED_STALE, target.getInstallState(4567), target.toString());
      server.stop();
    }
  }
}
