package com.lannetia.app.mcp;

import com.lorrerel.ui.Platform;
import com.lannetia.app.FLRes;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public enum McpClientTarget {
    /**
     * The id is used to build resource keys for display names. The third value is the top-level
     * JSON key holding server entries, which differs for VS Code.
     */
    CLAUDE_CODE("claudeCode", Format.JSON, "mcpServers"),
    CLAUDE_DESKTOP("claudeDesktop", Format.JSON, "mcpServers"),
    VSCODE("vscode", Format.JSON, "servers"),
    COPILOT_CLI("copilotCli", Format.JSON, "mcpServers"),
    CURSOR("cursor", Format.JSON, "mcpServers"),
    DEVIN_DESKTOP("devinDesktop", Format.JSON, "mcpServers"),
    /**
     * Codex uses TOML, so it has no JSON server key; code reading serverKey must check the format
     * first.
     */
    CODEX_CLI("codex", Format.TOML, null);

    public enum Format { JSON, TOML }
    public enum InstallState {
        NO_CONFIG_DIR, NOT_INSTALLED, INSTALLED_CURRENT, INSTALLED_STALE, MALFORMED
    }

    private final String id;
    private final Format format;
    /* null for TOML targets */
    private final String serverKey;

    McpClientTarget(String id, Format format, String serverKey) {
        this.id = id;
        this.format = format;
        this.serverKey = serverKey;
    }

    public String getId() {
        return id;
    }

    public Format getFormat() {
        return format;
    }

    public String getServerKey() {
        return serverKey;
    }

    /**
     * The target's human-facing name, resolved through the localized
     * resource bundle.
     */
    public String getDisplayName() {
        return FLRes.r.get("fl.mcp.client." + id + ".name");
    }

    /**
     * Target-specific fields to include in the entry's JSON object, or {@code null}
     * if none.
     *
     * <p>{@code COPILOT_CLI} gets {@code type: "local"} and {@code tools: ["*"]}.
     * The other targets add nothing.
     */
    public JSONObject extraEntryFields() {
        if (this == COPILOT_CLI) {
            JSONObject extras = new JSONObject();
            extras.put("type", "local");
            // Copilot CLI entries carry a tool allow-list; "*" exposes every tool.
            extras.put("tools", new JSONArray(List.of("*")));
            return extras;
        }
        return null;
    }

    public File getConfigPath() {
        String userHome = System.getProperty("user.home");
        Platform platform = Platform.getPlatform();

        return switch (this) {
            case CLAUDE_CODE -> new File(userHome, ".claude.json");
            case CLAUDE_DESKTOP -> {
                if (platform.isMac()) {
                    yield new File(userHome,
                            "Library/Application Support/Claude/claude_desktop_config.json");
                } else if (platform.isLinux()) {
                    yield new File(userHome,
                            ".config/Claude/claude_desktop_config.json");
                } else {
                    // The Store-install path is preferred when any Claude package exists;
                    // otherwise the standard APPDATA path is used.
                    File msixPath = claudeDesktopMsixPath();
                    if (msixPath != null) {
                        yield msixPath;
                    }
                    // If APPDATA is unset, File treats the null parent as absent, giving a path
                    // relative to the working directory.
                    yield new File(System.getenv("APPDATA"),
                            "Claude/claude_desktop_config.json");
                }
            }
            case VSCODE -> {
                if (platform.isMac()) {
                    yield new File(userHome,
                            "Library/Application Support/Code/User/mcp.json");
                } else if (platform.isLinux()) {
                    yield new File(userHome,
                            ".config/Code/User/mcp.json");
                } else {
                    yield new File(System.getenv("APPDATA"),
                            "Code/User/mcp.json");
                }
            }
            case CURSOR -> new File(userHome, ".cursor/mcp.json");
            case DEVIN_DESKTOP -> new File(userHome,
                    ".config/devin/mcp_config.json");
            case COPILOT_CLI -> new File(userHome,
                    ".copilot/mcp-config.json");
            case CODEX_CLI -> new File(userHome, ".codex/config.toml");
        };
    }

    /**
     * Microsoft Store (MSIX) installs of Claude Desktop on Windows redirect
     * writes to {@code %LOCALAPPDATA%\Packages\<pkg>\LocalCache\Roaming\Claude\}
     * rather than {@code %APPDATA%\Claude\}. Returns the config path in the first
     * package whose redirect folder exists, else the path in the first Claude
     * package, or {@code null} if there is no such package (use the standard path).
     */
    private static File claudeDesktopMsixPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null) {
            return null;
        }

        File packagesDir = new File(localAppData, "Packages");
        if (!packagesDir.isDirectory()) {
            return null;
        }

        // Matching is a case-insensitive substring test on the package folder name.
        File[] claudeDirs = packagesDir.listFiles(
                dir -> dir.isDirectory() && dir.getName().toLowerCase().contains("claude"));

        if (claudeDirs == null || claudeDirs.length == 0) {
            return null;
        }

        // Sorting makes the choice deterministic, since listFiles returns entries in no guaranteed
        // order.
        Arrays.sort(claudeDirs);

        for (File packageDir : claudeDirs) {
            File cachePath = new File(packageDir,
                    "LocalCache/Roaming/Claude");

            if (cachePath.isDirectory()) {
                return new File(cachePath,
                        "claude_desktop_config.json");
            }
        }

        // No package has the redirect folder yet, so the first sorted package is used; the
        // directories may not exist.
        return new File(claudeDirs[0],
                "LocalCache/Roaming/Claude/claude_desktop_config.json");
    }

    public boolean configDirExists() {
        File parentDir = getConfigPath().getParentFile();
        // Only the parent directory is checked, as a sign that the client is installed; the file
        // itself may be absent.
        return parentDir != null && parentDir.isDirectory();
    }

    /**
     * Reads the port the installed entry currently points at, or {@code null}
     * if there is no config file, no entry, or the config can't be read.
     */
    public Integer getInstalledPort() {
        File cfg = getConfigPath();
        if (!cfg.exists()) {
            return null;
        }

        try {
            if (format == Format.JSON) {
                return McpConfigIO.jsonReadInstalledPort(
                        McpConfigIO.loadJsonOrEmpty(cfg), serverKey);
            } else {
                return McpConfigIO.tomlReadInstalledPort(
                        McpConfigIO.readLines(cfg));
            }
        } catch (IOException | McpConfigIO.MalformedConfigException e) {
            return null;
        }
    }

    /**
     * Compares the installed entry against the given port and the running server's token and,
     * for JSON targets, against the expected command. Any mismatch surfaces as
     * {@link InstallState#INSTALLED_STALE}.
     */
    public InstallState getInstallState(int port) {
        // Dir existence gates file existence; file existence gates the read;
        // unreadable input is reported as MALFORMED for both formats.
        if (!configDirExists()) {
            return InstallState.NO_CONFIG_DIR;
        }

        File cfg = getConfigPath();
        if (!cfg.exists()) {
            return InstallState.NOT_INSTALLED;
        }

        try {
            if (format == Format.JSON) {
                JSONObject root = McpConfigIO.loadJsonOrEmpty(cfg);
                Integer installedPort = McpConfigIO.jsonReadInstalledPort(root, serverKey);
                if (installedPort == null) {
                    return InstallState.NOT_INSTALLED;
                }

                // Integer compared with int unboxes, so this is a value comparison, not an
                // identity comparison.
                if (installedPort != port) {
                    return InstallState.INSTALLED_STALE;
                }

                String installedCommand = McpConfigIO.jsonReadInstalledCommand(root, serverKey);
                List<String> expectedCommandLine = MCPBridge.configCommandLine(this, installedPort);
                // Only the executable is compared, not the arguments. A missing command or an
                // empty expected command line does not count as stale.
                if (installedCommand != null && !expectedCommandLine.isEmpty() &&
                        !installedCommand.equals(expectedCommandLine.get(0))) {
                    return InstallState.INSTALLED_STALE;
                }

                // The server makes a new token at each start, so an entry holding another token
                // is refused.
                if (!Objects.equals(McpConfigIO.jsonReadInstalledToken(root, serverKey), MCPServer.getInstance().getBearerToken())) {
                    return InstallState.INSTALLED_STALE;
                }

                return InstallState.INSTALLED_CURRENT;
            } else {
                // TOML entries are judged by port and token; the command is never checked.
                List<String> lines = McpConfigIO.readLines(cfg);
                Integer installedPort = McpConfigIO.tomlReadInstalledPort(lines);
                if (installedPort == null) {
                    return InstallState.NOT_INSTALLED;
                }
                return (installedPort == port && Objects.equals(McpConfigIO.tomlReadInstalledToken(lines), MCPServer.getInstance().getBearerToken()))
                        ? InstallState.INSTALLED_CURRENT : InstallState.INSTALLED_STALE;
            }
        } catch (McpConfigIO.MalformedConfigException e) {
            return InstallState.MALFORMED;
        } catch (IOException e) {
            return InstallState.MALFORMED;
        }
    }

    public void install(int port) throws IOException, McpConfigIO.MalformedConfigException {
        List<String> commandLine = MCPBridge.configCommandLine(this, port);
        // An empty command line is rejected before any file is touched, so the config is never
        // left with a half-written entry.
        if (commandLine.isEmpty()) {
            throw new IOException("Empty command line from MCPBridge.configCommandLine");
        }
        // A stopped server has no token to hand to the bridge.
        if (!MCPServer.getInstance().isRunning()) {
            throw new IOException(FLRes.r.get("fl.mcp.install.error.notRunning"));
        }

        String command = commandLine.get(0);
        // subList is a view of commandLine, not a copy.
        List<String> args = commandLine.subList(1, commandLine.size());
        File cfg = getConfigPath();

        if (format == Format.JSON) {
            // The existing config is loaded and only this server's entry is replaced, so other
            // servers in the file are kept.
            JSONObject root = McpConfigIO.loadJsonOrEmpty(cfg);
            McpConfigIO.jsonUpsertEntry(root, serverKey, command, args, extraEntryFields());
            McpConfigIO.writeJsonAtomic(cfg, root);
        } else {
            McpConfigIO.writeTomlInstall(cfg, command, args);
        }
    }

    public boolean uninstall() throws IOException, McpConfigIO.MalformedConfigException {
        File cfg = getConfigPath();
        if (!cfg.exists()) {
            return false;
        }

        if (format == Format.JSON) {
            JSONObject root = McpConfigIO.loadJsonOrEmpty(cfg);
            boolean removed = McpConfigIO.jsonRemoveEntry(root, serverKey);
            // The file is rewritten only when an entry was actually removed, leaving an unchanged
            // config untouched.
            if (removed) {
                McpConfigIO.writeJsonAtomic(cfg, root);
            }

            return removed;
        } else {
            return McpConfigIO.writeTomlUninstall(cfg);
        }
    }
}
