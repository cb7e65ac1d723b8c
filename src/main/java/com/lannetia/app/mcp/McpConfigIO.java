/*
 * Reads, inserts and removes this program's server entry in MCP client config files of two kinds.
 * A JSON config is loaded into a JSONObject, read or edited in memory under a server key the
 * caller gives, then written back with writeJsonAtomic. A TOML config is handled as a list of
 * lines, in which the "[mcp_servers.lannetia]" table is found by an exact line match. The
 * installed port and token are recovered from "--port=", "--mcp=" and "--token=" arguments. Every
 * write goes to a temporary file in the target directory, which is then moved over the target
 * atomically.
 */
package com.lannetia.app.mcp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the MCP client config files that {@link McpClientTarget} names: a JSON object
 * holding server entries under a top-level key, or a TOML file with one table per server.
 */
public class McpConfigIO {

  /** Name of this program's entry in a client config. */
  static final String ENTRY_NAME = "lannetia";
  /**
   * Found by List.indexOf, so the line must equal this exactly; a header with extra spaces or a
   * trailing comment is not found.
   */
  private static final String TOML_HEADER = "[mcp_servers." + ENTRY_NAME + "]";
  private static final Pattern PORT_ARG = Pattern.compile("--(?:port|mcp)=(\\d+)");
  /**
   * Captures up to the next double quote: in JSON the whole argument must match, so the group is
   * the rest of it; in a TOML line find stops at the closing quote, so `args = ["--port=9000",
   * "--token=abc"]` gives abc.
   */
  private static final Pattern TOKEN_ARG = Pattern.compile("--token=([^\"]*)");

  /** The config file exists but cannot be understood. */
  public static class MalformedConfigException extends Exception {
    public MalformedConfigException(String message) {
      super(message);
    }
  }

  private McpConfigIO() {}

  public static List<String> readLines(File file) throws IOException {
    return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
  }

  public static JSONObject loadJsonOrEmpty(File file) throws IOException, MalformedConfigException {
    // A missing or blank file counts as an empty config so that an install can create it; only
    // text that cannot be parsed raises MalformedConfigException, with the file name in the
    // message.
    if (!file.exists()) {
      return new JSONObject();
    }
    String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    if (text.isBlank()) {
      return new JSONObject();
    }
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      throw new MalformedConfigException(file + ": " + e.getMessage());
    }
  }

  /**
   * Returns null when the server key or the entry is absent, and throws when either one holds
   * something other than an object, including an explicit JSON null, so callers never overwrite
   * such data.
   */
  private static JSONObject jsonEntry(JSONObject root, String serverKey) throws MalformedConfigException {
    Object servers = root.opt(serverKey);
    if (servers == null) {
      return null;
    }
    if (!(servers instanceof JSONObject)) {
      throw new MalformedConfigException("\"" + serverKey + "\" is not an object");
    }
    Object entry = ((JSONObject) servers).opt(ENTRY_NAME);
    if (entry != null && !(entry instanceof JSONObject)) {
      throw new MalformedConfigException("\"" + ENTRY_NAME + "\" is not an object");
    }
    return (JSONObject) entry;
  }

  public static Integer jsonReadInstalledPort(JSONObject root, String serverKey) throws MalformedConfigException {
    String port = jsonReadInstalledArg(root, serverKey, PORT_ARG);
    // A run of digits too long for an int makes Integer.valueOf throw NumberFormatException.
    return port == null ? null : Integer.valueOf(port);
  }

  /** The bearer token the installed entry hands to the bridge, or null when it has none. */
  public static String jsonReadInstalledToken(JSONObject root, String serverKey) throws MalformedConfigException {
    return jsonReadInstalledArg(root, serverKey, TOKEN_ARG);
  }

  private static String jsonReadInstalledArg(JSONObject root, String serverKey, Pattern arg) throws MalformedConfigException {
    JSONObject entry = jsonEntry(root, serverKey);
    // optJSONArray gives null when "args" is absent or not an array; each element is turned into a
    // string by optString, and the first element that matches in full wins.
    JSONArray args = entry == null ? null : entry.optJSONArray("args");
    if (args == null) {
      return null;
    }
    for (int i = 0; i < args.length(); i++) {
      Matcher m = arg.matcher(args.optString(i, ""));
      if (m.matches()) {
        return m.group(1);
      }
    }
    return null;
  }

  public static String jsonReadInstalledCommand(JSONObject root, String serverKey) throws MalformedConfigException {
    JSONObject entry = jsonEntry(root, serverKey);
    return entry == null ? null : entry.optString("command", null);
  }

  public static void jsonUpsertEntry(JSONObject root, String serverKey, String command, List<String> args,
                                     JSONObject extras) throws MalformedConfigException {
    // Called only to check the shape, so a malformed config throws before anything is changed.
    jsonEntry(root, serverKey);
    JSONObject servers = root.optJSONObject(serverKey);
    if (servers == null) {
      servers = new JSONObject();
      root.put(serverKey, servers);
    }
    // A fresh entry replaces any old one whole, dropping keys from an earlier install; extras are
    // put last and can override command or args.
    JSONObject entry = new JSONObject();
    entry.put("command", command);
    entry.put("args", new JSONArray(args));
    if (extras != null) {
      for (String key : extras.keySet()) {
        entry.put(key, extras.get(key));
      }
    }
    servers.put(ENTRY_NAME, entry);
  }

  public static boolean jsonRemoveEntry(JSONObject root, String serverKey) throws MalformedConfigException {
    if (jsonEntry(root, serverKey) == null) {
      return false;
    }
    // A non-null entry proves the server key holds an object; after the removal an empty server
    // object is left in place.
    root.getJSONObject(serverKey).remove(ENTRY_NAME);
    return true;
  }

  public static void writeJsonAtomic(File file, JSONObject root) throws IOException {
    writeAtomic(file, root.toString(2) + "\n");
  }

  /** Reads the port from the args line of this program's table, or null when there is none. */
  public static Integer tomlReadInstalledPort(List<String> lines) {
    String port = tomlReadInstalledArg(lines, PORT_ARG);
    return port == null ? null : Integer.valueOf(port);
  }

  /** Reads the bearer token from the args line of this program's table, or null when there is none. */
  public static String tomlReadInstalledToken(List<String> lines) {
    return tomlReadInstalledArg(lines, TOKEN_ARG);
  }

  private static String tomlReadInstalledArg(List<String> lines, Pattern arg) {
    // Only the first header counts, and the table ends at the next line that starts with "[" once
    // trimmed.
    int start = lines.indexOf(TOML_HEADER);
    if (start < 0) {
      return null;
    }
    for (int i = start + 1; i < lines.size() && !lines.get(i).trim().startsWith("["); i++) {
      String line = lines.get(i).trim();
      // Only the first line that starts with "args" is searched; if the argument is not on it, the
      // result is null.
      if (line.startsWith("args")) {
        Matcher m = arg.matcher(line);
        return m.find() ? m.group(1) : null;
      }
    }
    return null;
  }

  public static void writeTomlInstall(File file, String command, List<String> args) throws IOException {
    List<String> lines = file.exists() ? readLines(file) : new ArrayList<>();
    // Removing any old table first makes a reinstall replace it instead of adding a second copy; a
    // blank separator line goes before the new table unless the file is empty or already ends with
    // one.
    removeTomlTable(lines);
    if (!lines.isEmpty() && !lines.get(lines.size() - 1).isBlank()) {
      lines.add("");
    }
    lines.add(TOML_HEADER);
    lines.add("command = " + tomlString(command));
    StringBuilder sb = new StringBuilder("args = [");
    for (int i = 0; i < args.size(); i++) {
      sb.append(i == 0 ? "" : ", ").append(tomlString(args.get(i)));
    }
    lines.add(sb.append(']').toString());
    writeAtomic(file, String.join("\n", lines) + "\n");
  }

  public static boolean writeTomlUninstall(File file) throws IOException {
    // Files.readAllLines throws when the file is missing; when there is no table, the result is
    // false and the file is not rewritten.
    List<String> lines = readLines(file);
    if (!removeTomlTable(lines)) {
      return false;
    }
    // When nothing else is left, the file is written empty instead of as a lone newline.
    writeAtomic(file, lines.isEmpty() ? "" : String.join("\n", lines) + "\n");
    return true;
  }

  /** Removes this program's table (header to the next table) and the blank lines before it. */
  private static boolean removeTomlTable(List<String> lines) {
    int start = lines.indexOf(TOML_HEADER);
    if (start < 0) {
      return false;
    }
    int end = start + 1;
    while (end < lines.size() && !lines.get(end).trim().startsWith("[")) {
      end++;
    }
    // Example: ["a", "", "[mcp_servers.lannetia]", "command = …", "args = …", "[other]"] gives
    // start 2 moved back to 1 and an exclusive end of 5, leaving ["a", "[other]"].
    while (start > 0 && lines.get(start - 1).isBlank()) {
      start--;
    }
    lines.subList(start, end).clear();
    return true;
  }

  private static String tomlString(String s) {
    // Backslashes are doubled before the quotes are escaped, so the backslashes added for quotes
    // are not doubled again: a"b\c becomes "a\"b\\c".
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  private static void writeAtomic(File file, String text) throws IOException {
    // The absolute path makes sure that a bare relative name still has a parent directory.
    File dir = file.getAbsoluteFile().getParentFile();
    Files.createDirectories(dir.toPath());
    // The temporary file sits in the same directory so the move can be atomic; with ATOMIC_MOVE
    // the move throws if the file system cannot do this, and the finally block deletes the
    // leftover temporary file.
    File tmp = File.createTempFile(file.getName(), ".tmp", dir);
    try {
      Files.writeString(tmp.toPath(), text, StandardCharsets.UTF_8);
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(tmp.toPath());
    }
  }
}
