/*
 * Serves a Model Context Protocol endpoint over HTTP using JSON-RPC 2.0. handle turns away a
 * request unless it uses POST, carries an allowed Origin (or none) and presents the server's
 * bearer token. It then parses the body and passes the method name, params and id to dispatch,
 * which routes to one builder per MCP method and gets back a response object, or null for the one
 * notification it knows. Tool calls go three ways: embedded or caller-supplied Jython runs through
 * the one MCPScriptExecutor this handler owns, snapshots go to MCPDocumentSnapshot, and reference
 * text comes from MCPResourceLoader. Resources and prompts are listed from two static
 * insertion-ordered registries.
 */
package com.lannetia.app.mcp;

import com.lannetia.app.FLRes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles HTTP POST requests for the Streamable HTTP MCP transport endpoint.
 *
 * The dispatch table maps JSON-RPC method names to handler methods. Scripts execute
 * via MCPScriptExecutor.
 */
public class MCPRequestHandler implements HttpHandler {

  /**
   * Sent back unchanged in the initialize result; handleInitialize never reads the version the
   * client asks for.
   */
  private static final String MCP_PROTOCOL_VERSION = "2025-03-26";

  // Script for fl_list_documents
  private static final String LIST_DOCUMENTS_SCRIPT =
      "import json as _json\n" +
          "def _safe_str(v):\n" +
          "    if v is None: return None\n" +
          "    try: return unicode(v)\n" +
          "    except: return str(v)\n" +
          "front_uuid = _safe_str(document.documentUUID) if document is not None else None\n" +
          "docs = []\n" +
          "for d in Application.documents:\n" +
          "    uuid = _safe_str(d.documentUUID)\n" +
          "    docs.append({\n" +
          "        'documentId': uuid,\n" +
          "        'title': _safe_str(d.title),\n" +
          "        'documentPath': _safe_str(d.documentPath),\n" +
          "        'isFrontmost': (uuid == front_uuid)\n" +
          "    })\n" +
          "mcpResult = _json.dumps(docs)\n";

  // Script body for fl_save_document; expects _save_path to be defined before it
  private static final String SAVE_DOCUMENT_SCRIPT_BODY =
      "import json as _json\n" +
          "import os as _os\n" +
          "import time as _time\n" +
          "if document is None:\n" +
          "    _result = {'success': False, 'error': 'No document open'}\n" +
          "else:\n" +
          "    try:\n" +
          "        if _save_path is not None:\n" +
          "            _pre_exists = _os.path.exists(_save_path)\n" +
          "            _ok = document.saveDocumentAs(_save_path)\n" +
          "        else:\n" +
          "            _cur = document.documentPath\n" +
          "            _pre_exists = (_cur is not None and _os.path.exists(_cur))\n" +
          "            _ok = document.saveDocument()\n" +
          "        if _ok:\n" +
          "            _resolved = document.documentPath\n" +
          "            try:\n" +
          "                _size = _os.path.getsize(_resolved) if _resolved else None\n" +
          "            except:\n" +
          "                _size = None\n" +
          "            try:\n" +
          "                _mtime = _os.path.getmtime(_resolved) if _resolved else None\n" +
          "                _ts = _time.strftime('%Y-%m-%dT%H:%M:%S', _time.localtime(_mtime)) if _mtime else None\n" +
          "            except:\n" +
          "                _ts = None\n" +
          "            _result = {\n" +
          "                'success': True,\n" +
          "                'documentId': document.documentUUID,\n" +
          "                'path': _resolved,\n" +
          "                'fileSize': _size,\n" +
          "                'timestamp': _ts,\n" +
          "                'overwrote': _pre_exists\n" +
          "            }\n" +
          "        else:\n" +
          "            _result = {'success': False, 'error': 'Save cancelled or failed'}\n" +
          "    except Exception as _e:\n" +
          "        _result = {'success': False, 'error': str(_e)}\n" +
          "mcpResult = _json.dumps(_result)\n";

  /**
   * Read only by isValidAuth, which calls getBearerToken on every request rather than caching the
   * token here.
   */
  private final MCPServer mServer;
  /**
   * Created once per handler and shared by every tool call and snapshot read this handler serves,
   * so all script runs go through the same executor instance.
   */
  private final MCPScriptExecutor mExecutor;

  public MCPRequestHandler(MCPServer server) {
    mServer = server;
    mExecutor = new MCPScriptExecutor();
  }

  /**
   * The checks run in a fixed order, each ending the exchange with its own status: HTTP method,
   * then Origin, then bearer token, then JSON parsing, then JSON-RPC version. Only a request that
   * passes all of them reaches dispatch.
   */
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // The outer try exists so that any unexpected exception, including a runtime one thrown by a
    // tool handler, becomes a 500 reply instead of leaving the exchange open.
    try {
      // Any verb other than POST, compared without regard to case, gets a plain-text 405 before
      // headers or body are read, so this endpoint offers no GET stream.
      if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        sendText(exchange, 405, "Method Not Allowed");
        return;
      }

      // Reject disallowed origins (set by browsers; absent for non-browser clients)
      String origin = exchange.getRequestHeaders().getFirst("Origin");
      // The Origin check applies only when the header is present. A loopback origin with a port
      // passes, while a host that merely starts with the loopback name and goes on with more
      // characters is refused by isOriginOfHost.
      if (origin != null && !isAllowedOrigin(origin)) {
        sendText(exchange, 403, "Forbidden: invalid origin");
        return;
      }

      // Require the server's bearer token
      if (!isValidAuth(exchange.getRequestHeaders().getFirst("Authorization"))) {
        sendText(exchange, 401, "Unauthorized");
        return;
      }

      // Parse JSON-RPC request body
      String body;
      // try-with-resources closes the request stream once the whole body has been read into memory
      // and decoded as UTF-8.
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }

      JSONObject request;
      try {
        // An empty body, malformed text or a top-level JSON array (a batch) all make the
        // JSONObject constructor throw. That yields JSON-RPC error -32700 with a null id, because
        // no id could be read, and the HTTP status stays 200.
        request = new JSONObject(body);
      }
      catch (Exception e) {
        sendJson(exchange, 200, MCPJsonRpc.errorResponse(JSONObject.NULL, -32700, "Parse error"));
        return;
      }

      // The jsonrpc member must read as exactly "2.0"; a missing member defaults to "" and fails.
      // The id is still echoed back so the client can match up the -32600 error.
      if (!"2.0".equals(request.optString("jsonrpc", ""))) {
        sendJson(exchange, 200, MCPJsonRpc.errorResponse(request.opt("id"), -32600, "Invalid JSON-RPC version"));
        return;
      }

      // A missing method becomes "", which never matches a case in dispatch and so produces
      // "Method not found: " with an empty name.
      String method = request.optString("method", "");
      // opt returns the id as parsed (string, number or JSONObject.NULL), or Java null when it is
      // absent, and that value is echoed into the response.
      Object requestId = request.opt("id");
      // params is null both when it is absent and when it is not a JSON object. The handlers that
      // need it answer -32602 in that case.
      JSONObject params = request.optJSONObject("params");

      // Dispatch by method name
      JSONObject response = dispatch(method, params, requestId);

      // A null response is the only signal that the request was a notification; every other path
      // returns a JSON-RPC object.
      if (response != null) {
        sendJson(exchange, 200, response);
      }
      else {
        // Notification — no JSON response, reply with HTTP 204 No Content
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
      }
    }
    catch (Exception e) {
      // If headers were already sent when the exception was thrown, sendResponseHeaders inside
      // sendText throws IOException. That is swallowed because the exchange can no longer be
      // answered.
      try {
        sendText(exchange, 500, "Internal Server Error");
      }
      catch (IOException ignored) {
      }
    }
  }

  /*==============================================================================*
   | Dispatch table                                                               |
   *==============================================================================*/

  private JSONObject dispatch(String method, JSONObject params, Object id) {
    // method is never null because optString defaults to "". Only "notifications/initialized"
    // yields null; any other notification falls to default and gets a -32601 reply with a null id
    // instead of a 204.
    switch (method) {
    case "initialize":
      return handleInitialize(id);

    case "notifications/initialized":
      // No response — notifications have no id
      return null;

    case "tools/list":
      return handleToolsList(id);

    case "tools/call":
      return handleToolsCall(params, id);

    case "resources/list":
      return handleResourcesList(id);

    case "resources/read":
      return handleResourcesRead(params, id);

    case "prompts/list":
      return handlePromptsList(id);

    case "prompts/get":
      return handlePromptsGet(params, id);

    // ping answers with an empty result object and ignores params.
    case "ping":
      return MCPJsonRpc.successResponse(id, new JSONObject());

    default:
      return MCPJsonRpc.errorResponse(id, -32601, "Method not found: " + method);
    }
  }

  /*==============================================================================*
   | MCP method handlers                                                          |
   *==============================================================================*/

  private JSONObject handleInitialize(Object id) {
    // Request params are ignored. Each capability is an empty object, which advertises tools,
    // resources and prompts without sub-features such as change notifications.
    JSONObject result = new JSONObject();
    result.put("protocolVersion", MCP_PROTOCOL_VERSION);

    JSONObject capabilities = new JSONObject();
    capabilities.put("tools", new JSONObject());
    capabilities.put("resources", new JSONObject());
    capabilities.put("prompts", new JSONObject());
    result.put("capabilities", capabilities);

    JSONObject serverInfo = new JSONObject();
    serverInfo.put("name", "LanneTia");
    // The version string is read from the FLRes resource bundle on each initialize call.
    serverInfo.put("version", FLRes.r.get("fl.version"));
    result.put("serverInfo", serverInfo);

    return MCPJsonRpc.successResponse(id, result);
  }

  /**
   * Builds all seven tool descriptors, each with a JSON Schema inputSchema, from scratch on every
   * call, so edits to a description or schema take effect without any cache to clear.
   */
  private JSONObject handleToolsList(Object id) {
    // Tool 1: fl_execute_python
    JSONObject executeTool = new JSONObject();
    // Only script is listed as required; description and document_id are optional, and
    // handleToolsCall applies defaults when they are left out.
    executeTool.put("name", "fl_execute_python");
    executeTool.put("description", FLRes.r.get("fl.mcp.tool.description"));
    JSONObject executeSchema = new JSONObject();
    executeSchema.put("type", "object");
    JSONObject executeProps = new JSONObject();
    JSONObject scriptProp = new JSONObject();
    scriptProp.put("type", "string");
    scriptProp.put("description",
        "Python (Jython 2.7) script to execute. Two globals are always available: "
        + "'document' (Document — the frontmost open document; None if no document is open) "
        + "and 'Application' (Application — the app singleton, capital A, not a class to instantiate). "
        + "Call fl_get_api_summary(\"Document\") or fl_get_api_summary(\"Application\") to see the commonly used methods grouped by category before writing scripts. "
        + "Set 'mcpResult' to a JSON-serializable value to return structured data.");
    executeProps.put("script", scriptProp);
    JSONObject descProp = new JSONObject();
    descProp.put("type", "string");
    descProp.put("description", "Brief human-readable description of what this script does.");
    executeProps.put("description", descProp);
    JSONObject execDocIdProp = new JSONObject();
    execDocIdProp.put("type", "string");
    execDocIdProp.put("description", "UUID of the document to target (from fl_list_documents). " +
        "Omit to target the frontmost document.");
    executeProps.put("document_id", execDocIdProp);
    executeSchema.put("properties", executeProps);
    JSONArray executeRequired = new JSONArray();
    // The required array is the only place schema validation is expressed; handleToolsCall repeats
    // the check itself, because nothing here enforces the schema.
    executeRequired.put("script");
    executeSchema.put("required", executeRequired);
    executeTool.put("inputSchema", executeSchema);

    // Tool 2: fl_list_documents
    JSONObject listDocsTool = new JSONObject();
    listDocsTool.put("name", "fl_list_documents");
    listDocsTool.put("description",
        "Returns a JSON array of all currently open Flying Logic documents. " +
            "Each entry has: documentId (stable UUID string), title, documentPath (null if unsaved), and " +
            "isFrontmost (true for the document that scripts target by default). " +
            "Call this first when multiple documents may be open, or after creating a new document, " +
            "to obtain the documentId needed to target a specific document in fl_get_document_snapshot or fl_execute_python.");
    // An empty properties object declares a tool that takes no arguments; handleToolsCall ignores
    // any it receives.
    JSONObject listDocsSchema = new JSONObject();
    listDocsSchema.put("type", "object");
    listDocsSchema.put("properties", new JSONObject());
    listDocsTool.put("inputSchema", listDocsSchema);

    // Tool 3: fl_save_document
    JSONObject saveTool = new JSONObject();
    saveTool.put("name", "fl_save_document");
    saveTool.put("description",
        "Saves a Flying Logic document and returns structured confirmation: documentId, resolved path, " +
            "file size (bytes), ISO-8601 timestamp, and overwrote flag. " +
            "If path is provided, performs Save As to that location; otherwise saves in place. " +
            "For a document that has never been saved, always provide a path — omitting path on an " +
            "unsaved document will show a system save dialog. " +
            "Pass document_id (from fl_list_documents) to target a specific document; omit to save the frontmost document.");
    // No required array is set, so both path and document_id may be left out; an empty path is
    // treated the same as a missing one.
    JSONObject saveSchema = new JSONObject();
    saveSchema.put("type", "object");
    JSONObject saveProps = new JSONObject();
    JSONObject pathProp = new JSONObject();
    pathProp.put("type", "string");
    pathProp.put("description", "Absolute file path for Save As. Omit to save in place.");
    saveProps.put("path", pathProp);
    JSONObject saveDocIdProp = new JSONObject();
    saveDocIdProp.put("type", "string");
    saveDocIdProp.put("description", "UUID of the document to save (from fl_list_documents). "
        + "Omit for the frontmost document.");
    saveProps.put("document_id", saveDocIdProp);
    saveSchema.put("properties", saveProps);
    saveTool.put("inputSchema", saveSchema);

    // Tool 4: fl_get_document_snapshot
    JSONObject snapshotTool = new JSONObject();
    snapshotTool.put("name", "fl_get_document_snapshot");
    snapshotTool.put("description",
        "Returns a comprehensive JSON snapshot of a Flying Logic document: metadata " +
            "(title, author, comments, keywords, documentId, documentPath, document-level UDAs)," +
            " projectManagement block (projectManagementVisible flag, entity operator, project dates, " +
            "calendar, resource pool — present only when PM data exists, regardless of whether the PM " +
            "display is currently enabled), domains, and all graph elements (entities, junctors, groups, " +
            "edges) each with their own UDAs, annotations, and connectivity; entities include " +
            "onCriticalPath (requires PM) and two different numbers: eid, the element ID, and entityID, " +
            "the Entity ID shown on the canvas, which a user may call a Task ID (0 if not assigned); " +
            "junctors and groups " +
            "include calculated startDate/finishDate. Shape: {schemaVersion, metadata, " +
            "projectManagement, domains, entities, junctors, groups, edges}. " +
            "Pass document_id (from fl_list_documents) to target a specific document; omit to snapshot the frontmost document.");
    // The only argument is the optional document_id, which is passed straight to
    // MCPDocumentSnapshot.capture.
    JSONObject snapshotSchema = new JSONObject();
    snapshotSchema.put("type", "object");
    JSONObject snapshotProps = new JSONObject();
    JSONObject snapshotDocIdProp = new JSONObject();
    snapshotDocIdProp.put("type", "string");
    snapshotDocIdProp.put("description", "UUID of the document to snapshot (from fl_list_documents). "
        + "Omit for the frontmost document.");
    snapshotProps.put("document_id", snapshotDocIdProp);
    snapshotSchema.put("properties", snapshotProps);
    snapshotTool.put("inputSchema", snapshotSchema);

    // Tool 5: fl_get_scripting_guidance
    JSONObject guidanceTool = new JSONObject();
    guidanceTool.put("name", "fl_get_scripting_guidance");
    guidanceTool.put("description",
        "Returns focused, actionable guidance on a specific Flying Logic scripting topic. " +
            "Call this before writing scripts that involve the covered topics — it is faster and " +
            "more targeted than reading the full fl://help/scripting-api resource. " +
            "Available topics: " +
            "\"operators\" (all 14 operator formulas and output types; Fuzzy Or vs Sum Probabilities; " +
            "Fuzzy And vs Product; recommended entity+junctor operator setups for fuzzy/TOC, " +
            "probabilistic/Evidence-Based, and belief-network methodologies; vertexOperatorByName lookup), " +
            "\"custom-symbols\" (how to load image files as custom symbols; critical SVG rect rules), " +
            "\"annotation-html\" (which HTML tags/attributes the annotation renderer recognises; " +
            "strict-XML constraints; how to write multi-line or styled annotations), " +
            "\"layout\" (all six orientation constants and both bias constants; table mapping common " +
            "diagram types — mind map, org chart, flowchart, fishbone, TOC trees, etc. — to the " +
            "correct Application.ORIENTATION_* value; guidance for unfamiliar diagram types), " +
            "\"junctors\" (entityOperator is document-wide not per-entity; Application.vertexOperators " +
            "discovery; insertJunctor() for per-node AND/OR composition; cross-group junctor placement; " +
            "resetConfidence() semantics; canDrive pre-check for setConfidence), " +
            "\"find-and-replace\" (find() options are stateful — use getFindOptions()/setFindOptions() " +
            "for predictable scripted searches; find() returns the element not which field matched; " +
            "naive string replace on entity.annotation silently fails when match crosses a tag boundary; " +
            "DOM-based replace helper as the safe pattern; verification blind spot of re-running find()), " +
            "\"workflow\" (refresh document IDs after lifecycle changes; clear selection before add/connect; " +
            "check for existing edges before adding connections; self-referencing edges not supported; " +
            "validate mutation results immediately; verify after staged edits; preserve source documents " +
            "during conversions; disambiguate reused state numbers; record ambiguous transitions; resolve " +
            "built-in symbol constants before assigning; Windows blank-document-per-test rule), " +
            "\"project-scheduling\" (use native PM objects — Resources, effortHours, dependency edges, " +
            "zero-effort milestones, startDate; check hasProjectManagement before reading PM properties; " +
            "split clearly distinct tasks without inferring sequence; honor stated project duration)."
    );
    JSONObject guidanceSchema = new JSONObject();
    guidanceSchema.put("type", "object");
    JSONObject guidanceProps = new JSONObject();
    JSONObject topicProp = new JSONObject();
    topicProp.put("type", "string");
    topicProp.put("description", "The guidance topic to retrieve. One of: \"operators\", " +
        "\"custom-symbols\", \"annotation-html\", \"layout\", \"junctors\", \"find-and-replace\", " +
        "\"workflow\", \"project-scheduling\".");
    // These enum values must stay in step with the topic list in the description text above,
    // because clients may validate against the enum while reading the description.
    JSONArray topicEnum = new JSONArray();
    topicEnum.put("operators");
    topicEnum.put("custom-symbols");
    topicEnum.put("annotation-html");
    topicEnum.put("layout");
    topicEnum.put("junctors");
    topicEnum.put("find-and-replace");
    topicEnum.put("workflow");
    topicEnum.put("project-scheduling");
    topicProp.put("enum", topicEnum);
    guidanceProps.put("topic", topicProp);
    guidanceSchema.put("properties", guidanceProps);
    JSONArray guidanceRequired = new JSONArray();
    guidanceRequired.put("topic");
    guidanceSchema.put("required", guidanceRequired);
    guidanceTool.put("inputSchema", guidanceSchema);

    // Tool 6: fl_get_help
    JSONObject helpTool = new JSONObject();
    helpTool.put("name", "fl_get_help");
    helpTool.put("description",
        "Returns a full Flying Logic reference document by topic. " +
        "Use this when you need complete coverage of a subject area before writing scripts. " +
        "For targeted scripting questions (custom symbols, annotation HTML), prefer " +
        "fl_get_scripting_guidance — it returns a focused extract rather than a full doc. " +
        "Available topics: " +
        "\"scripting-api\" (table of contents — lists the four topic keys to fetch for Application/globals, Document, element types, and constants; start here if unsure which part you need), " +
        "\"scripting-api-application\" (API part 1: script globals, API conventions, Application object — document management, preferences, operator names, built-in filters), " +
        "\"scripting-api-document\" (API part 2: Document object — mutations, selection, UDAs, export/import, undo, find, domain management, display settings, symbols, recalculate, zoom), " +
        "\"scripting-api-elements\" (API part 3: element types — Entity, Junctor, Edge, Group, Domain, EntityClass, VertexOperator, Color, FontSpec, GraphElemFilter, GraphOperator), " +
        "\"scripting-api-constants\" (API part 4: all Application.* constants — export/import kinds and params, orientation/bias, operate flags, find, symbols, animation, fonts, shape parts), " +
        "\"concepts\" (domain concepts: entities, junctors, edges, groups, domains, confidence propagation, project scheduling), " +
        "\"quick-start\" (usage patterns for AI agents, mcpResult convention, Jython 2.7 syntax, common pitfalls — read this first if new to FL scripting), " +
        "\"examples\" (curated Jython scripts for common tasks: listing entities, adding nodes, exporting, batch updates, graph traversal), " +
        "\"schema\" (the .xlogic XML format: document structure, vertex/edge attribute keys, operator elements, built-in UUIDs, XSLT import/export examples), " +
        "\"importers-exporters\" (how to write importer/exporter scripts: required globals, function signatures, scriptMode, defaultExtensions, XSLT variant), " +
        "\"project-management\" (PM scripting: scheduling dates, resources, calendars, Resource and Workweek objects, Date/Time classes, PM constants)."
    );
    JSONObject helpSchema = new JSONObject();
    helpSchema.put("type", "object");
    JSONObject helpProps = new JSONObject();
    JSONObject helpTopicProp = new JSONObject();
    helpTopicProp.put("type", "string");
    helpTopicProp.put("description", "The reference document to retrieve.");
    // These names match the final segments of the HELP_RESOURCES URIs and are passed to the same
    // MCPResourceLoader.loadHelpResource call that resources/read uses.
    JSONArray helpTopicEnum = new JSONArray();
    helpTopicEnum.put("scripting-api");
    helpTopicEnum.put("scripting-api-application");
    helpTopicEnum.put("scripting-api-document");
    helpTopicEnum.put("scripting-api-elements");
    helpTopicEnum.put("scripting-api-constants");
    helpTopicEnum.put("concepts");
    helpTopicEnum.put("quick-start");
    helpTopicEnum.put("examples");
    helpTopicEnum.put("schema");
    helpTopicEnum.put("importers-exporters");
    helpTopicEnum.put("project-management");
    helpTopicProp.put("enum", helpTopicEnum);
    helpProps.put("topic", helpTopicProp);
    helpSchema.put("properties", helpProps);
    JSONArray helpRequired = new JSONArray();
    helpRequired.put("topic");
    helpSchema.put("required", helpRequired);
    helpTool.put("inputSchema", helpSchema);

    // Tool 7: fl_get_api_summary
    JSONObject summaryTool = new JSONObject();
    summaryTool.put("name", "fl_get_api_summary");
    summaryTool.put("description",
        "Returns the commonly used methods and constants for a Flying Logic scripting class, "
        + "grouped by category. Call this to discover what a class can do before writing scripts "
        + "— it is faster than scanning a long dir() list or reading the full scripting-api reference. "
        + "Available classes: "
        + "\"Document\" (the document global: graph queries, mutations, undo/redo, file ops, visibility, layout, PM), "
        + "\"Application\" (the Application global: doc management, dialogs, settings, all constants), "
        + "\"Entity\" (entity node: title, confidence, completion, scheduling, symbol, annotation, UDAs), "
        + "\"Junctor\" (AND/OR gate node: operator, scheduling, connectivity), "
        + "\"Edge\" (connection: endpoints, weight, back-edge, insertJunctor), "
        + "\"Group\" (container node: children, collapse, scheduling, annotation).");
    JSONObject summarySchema = new JSONObject();
    summarySchema.put("type", "object");
    JSONObject summaryProps = new JSONObject();
    JSONObject classNameProp = new JSONObject();
    classNameProp.put("type", "string");
    classNameProp.put("description", "The scripting class to summarise.");
    // The class names are case-sensitive as listed and are passed to MCPResourceLoader.loadSummary
    // unchanged.
    JSONArray summaryEnum = new JSONArray();
    summaryEnum.put("Document");
    summaryEnum.put("Application");
    summaryEnum.put("Entity");
    summaryEnum.put("Junctor");
    summaryEnum.put("Edge");
    summaryEnum.put("Group");
    classNameProp.put("enum", summaryEnum);
    summaryProps.put("class_name", classNameProp);
    summarySchema.put("properties", summaryProps);
    JSONArray summaryRequired = new JSONArray();
    summaryRequired.put("class_name");
    summarySchema.put("required", summaryRequired);
    summaryTool.put("inputSchema", summarySchema);

    // The array order below, not the order the descriptors were built in, is the order clients
    // see: the summary tool comes before the guidance and help tools.
    JSONObject result = new JSONObject();
    JSONArray tools = new JSONArray();
    tools.put(executeTool);
    tools.put(listDocsTool);
    tools.put(saveTool);
    tools.put(snapshotTool);
    tools.put(summaryTool);
    tools.put(guidanceTool);
    tools.put(helpTool);
    result.put("tools", tools);

    return MCPJsonRpc.successResponse(id, result);
  }

  /**
   * Tool names are matched by a chain of equality checks. A name that matches none of them falls
   * through to the final fl_execute_python check, which reports "Unknown tool".
   */
  private JSONObject handleToolsCall(JSONObject params, Object id) {
    if (params == null) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing params");
    }

    // A missing name defaults to "", which matches no branch and ends as "Unknown tool: " with an
    // empty name.
    String name = params.optString("name", "");

    // ----- fl_list_documents ---------------------------------------------------
    if ("fl_list_documents".equals(name)) {
      // Any arguments are ignored, and the two-argument execute is used, so no document id is
      // passed; the script walks every open document itself.
      MCPToolResult r = mExecutor.execute(LIST_DOCUMENTS_SCRIPT, "list documents");
      return MCPJsonRpc.successResponse(id, r.toMCPResult());
    }

    // ----- fl_save_document ----------------------------------------------------
    if ("fl_save_document".equals(name)) {
      JSONObject args = params.optJSONObject("arguments");
      // optString with a null default returns null both for a missing key and for an explicit JSON
      // null. Any other value type is converted to its string form.
      String savePath = args == null ? null : args.optString("path", null);
      String saveDocId = args == null ? null : args.optString("document_id", null);

      // Build the script with the save path baked in
      StringBuilder sb = new StringBuilder();
      sb.append("_save_path = ");
      // An empty path counts as absent, so the script gets None and saves in place rather than
      // trying Save As to "".
      if (savePath != null && !savePath.isEmpty()) {
        // Escape backslashes and double-quotes for Jython string literal
        String esc = savePath.replace("\\", "\\\\").replace("\"", "\\\"");
        // The u prefix makes a Jython 2.7 unicode literal, so non-ASCII characters in the path
        // reach saveDocumentAs as text and not as bytes.
        sb.append("u\"").append(esc).append("\"");
      }
      else {
        sb.append("None");
      }
      sb.append("\n");
      // The assignment line has to come first because SAVE_DOCUMENT_SCRIPT_BODY reads _save_path
      // without defining it.
      sb.append(SAVE_DOCUMENT_SCRIPT_BODY);

      // saveDocId is null when omitted and is passed through so the executor can pick the target
      // document.
      MCPToolResult r = mExecutor.execute(sb.toString(), "save document", saveDocId);
      return MCPJsonRpc.successResponse(id, r.toMCPResult());
    }

    // ----- fl_get_document_snapshot --------------------------------------------
    if ("fl_get_document_snapshot".equals(name)) {
      JSONObject args = params.optJSONObject("arguments");
      String snapshotDocId = args == null ? null : args.optString("document_id", null);
      // Unlike resources/read, this path always returns a success envelope. Whether the snapshot
      // failed is carried inside the object that toMCPResult builds.
      MCPToolResult r = MCPDocumentSnapshot.capture(mExecutor, snapshotDocId);
      return MCPJsonRpc.successResponse(id, r.toMCPResult());
    }

    // ----- fl_get_api_summary --------------------------------------------------
    if ("fl_get_api_summary".equals(name)) {
      JSONObject args = params.optJSONObject("arguments");
      String className = args == null ? null : args.optString("class_name", null);
      // A missing, null or empty class_name is a -32602 parameter error returned before the loader
      // is called.
      if (className == null || className.isEmpty()) {
        return MCPJsonRpc.errorResponse(id, -32602, "Missing required argument: class_name");
      }
      try {
        // The content array with one text item and isError false follows the same tool-result
        // shape as the other tools. Any IOException from the loader, not just a missing file, is
        // reported as an unknown class.
        String text = MCPResourceLoader.loadSummary(className);
        JSONObject textContent = new JSONObject();
        textContent.put("type", "text");
        textContent.put("text", text);
        JSONArray content = new JSONArray();
        content.put(textContent);
        JSONObject result = new JSONObject();
        result.put("content", content);
        result.put("isError", false);
        return MCPJsonRpc.successResponse(id, result);
      }
      catch (IOException e) {
        return MCPJsonRpc.errorResponse(id, -32602, "Unknown class: " + className);
      }
    }

    // ----- fl_get_scripting_guidance -------------------------------------------
    if ("fl_get_scripting_guidance".equals(name)) {
      JSONObject args = params.optJSONObject("arguments");
      // Same handling as class_name: a missing, null or empty topic is refused before loading, and
      // a loader IOException becomes "Unknown guidance topic".
      String topic = args == null ? null : args.optString("topic", null);
      if (topic == null || topic.isEmpty()) {
        return MCPJsonRpc.errorResponse(id, -32602,
            "Missing required argument: topic");
      }
      try {
        String guidance = MCPResourceLoader.loadGuidance(topic);
        JSONObject textContent = new JSONObject();
        textContent.put("type", "text");
        textContent.put("text", guidance);
        JSONArray content = new JSONArray();
        content.put(textContent);
        JSONObject result = new JSONObject();
        result.put("content", content);
        result.put("isError", false);
        return MCPJsonRpc.successResponse(id, result);
      }
      catch (IOException e) {
        return MCPJsonRpc.errorResponse(id, -32602,
            "Unknown guidance topic: " + topic);
      }
    }

    // ----- fl_get_help ----------------------------------------------------------
    if ("fl_get_help".equals(name)) {
      JSONObject args = params.optJSONObject("arguments");
      // This reuses the "topic" argument key of the guidance tool but loads full reference text
      // through loadHelpResource, the same loader resources/read uses.
      String helpTopic = args == null ? null : args.optString("topic", null);
      if (helpTopic == null || helpTopic.isEmpty()) {
        return MCPJsonRpc.errorResponse(id, -32602,
            "Missing required argument: topic");
      }
      try {
        String helpText = MCPResourceLoader.loadHelpResource(helpTopic);
        JSONObject textContent = new JSONObject();
        textContent.put("type", "text");
        textContent.put("text", helpText);
        JSONArray content = new JSONArray();
        content.put(textContent);
        JSONObject result = new JSONObject();
        result.put("content", content);
        result.put("isError", false);
        return MCPJsonRpc.successResponse(id, result);
      }
      catch (IOException e) {
        return MCPJsonRpc.errorResponse(id, -32602,
            "Unknown help topic: " + helpTopic);
      }
    }

    // ----- fl_execute_python ----------------------------------------------------
    if (!"fl_execute_python".equals(name)) {
      return MCPJsonRpc.errorResponse(id, -32602, "Unknown tool: " + name);
    }

    JSONObject args = params.optJSONObject("arguments");
    // This is the only tool that answers "Missing arguments" when the arguments object is absent;
    // the other tools treat an absent object as all fields missing.
    if (args == null) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing arguments");
    }

    String script = args.optString("script", null);
    if (script == null || script.isEmpty()) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing required argument: script");
    }

    // A missing description defaults to "MCP script". The value is passed to the executor next to
    // the script and has no effect on what runs.
    String description = args.optString("description", "MCP script");
    String execDocId = args.optString("document_id", null);

    // The JSON-RPC envelope is a success whatever happens when the script runs; any failure has to
    // be reported inside the object toMCPResult returns.
    MCPToolResult toolResult = mExecutor.execute(script, description, execDocId);
    return MCPJsonRpc.successResponse(id, toolResult.toMCPResult());
  }

  /*==============================================================================*
   | Resources                                                                    |
   *==============================================================================*/

  // Registry of static help resources: URI → [resource-name, mimeType, description]
  private static final java.util.Map<String, String[]> HELP_RESOURCES =
      new java.util.LinkedHashMap<String, String[]>();

  static {
    // Each array holds the loader key at index 0, the MIME type at index 1 and the description at
    // index 2. Here index 0 always equals the URI's last path segment, and the LinkedHashMap keeps
    // the order that resources/list reports.
    HELP_RESOURCES.put("fl://help/scripting-api", new String[] {
        "scripting-api", "text/markdown",
        "Scripting API table of contents — lists the four topic keys to fetch for Application/globals, Document, element types, and constants. Start here if unsure which part you need." });
    HELP_RESOURCES.put("fl://help/scripting-api-application", new String[] {
        "scripting-api-application", "text/markdown",
        "Scripting API part 1: script globals, API conventions, Application object (document management, preferences, dialogs, operators, built-in filters)" });
    HELP_RESOURCES.put("fl://help/scripting-api-document", new String[] {
        "scripting-api-document", "text/markdown",
        "Scripting API part 2: Document object — mutations, selection, UDAs, export/import, undo, find, domain management, display settings, symbols, recalculate, zoom" });
    HELP_RESOURCES.put("fl://help/scripting-api-elements", new String[] {
        "scripting-api-elements", "text/markdown",
        "Scripting API part 3: element types — GraphElem base, Entity, Junctor, Edge, Group, Domain, EntityClass, VertexOperator, Color, FontSpec, GraphElemFilter, GraphOperator" });
    HELP_RESOURCES.put("fl://help/scripting-api-constants", new String[] {
        "scripting-api-constants", "text/markdown",
        "Scripting API part 4: all Application.* constants — export/import kinds and params, orientation/bias, operate flags, find, symbols, animation, fonts, shape parts, inspector, file extensions" });
    HELP_RESOURCES.put("fl://help/concepts", new String[] {
        "concepts", "text/markdown",
        "Flying Logic domain concepts: entities, junctors, edges, groups, domains, confidence propagation, project scheduling" });
    HELP_RESOURCES.put("fl://help/quick-start", new String[] {
        "quick-start", "text/markdown",
        "Quick start guide for AI agents: usage patterns, mcpResult convention, Jython 2.7 syntax, common pitfalls" });
    HELP_RESOURCES.put("fl://help/examples", new String[] {
        "examples", "text/markdown",
        "Curated Jython example scripts for common tasks: listing entities, adding nodes, exporting, batch updates, graph traversal" });
    HELP_RESOURCES.put("fl://help/schema", new String[] {
        "schema", "text/markdown",
        "Flying Logic .xlogic XML schema: document structure, vertex/edge attribute keys, operator elements, built-in UUIDs, XSLT import/export examples" });
    HELP_RESOURCES.put("fl://help/importers-exporters", new String[] {
        "importers-exporters", "text/markdown",
        "Guidance and technical reference for registered importer/exporter scripts: when to suggest them, required globals, function signatures, scriptMode, defaultExtensions, exportSettings/importSettings, XSLT variant" });
    HELP_RESOURCES.put("fl://help/project-management", new String[] {
        "project-management", "text/markdown",
        "Project management (PM) scripting reference: scheduling dates, resources, calendars, Resource and Workweek objects, Date/Time classes, PM constants — load this when the user's task involves PM features" });
  }

  /**
   * The listed name comes from resourceNameFromUri, not from index 0, so the segment scripting-api
   * is shown as "Scripting Api". The description and MIME type come from the registry array.
   */
  private JSONObject handleResourcesList(Object id) {
    JSONArray resources = new JSONArray();

    for (java.util.Map.Entry<String, String[]> entry : HELP_RESOURCES.entrySet()) {
      String uri = entry.getKey();
      String[] info = entry.getValue();
      JSONObject res = new JSONObject();
      res.put("uri", uri);
      res.put("name", resourceNameFromUri(uri));
      res.put("description", info[2]);
      res.put("mimeType", info[1]);
      resources.put(res);
    }

    // Dynamic document snapshot
    JSONObject snapshot = new JSONObject();
    // The dynamic snapshot entry is added after the static help entries, so it is always last in
    // the list.
    snapshot.put("uri", "fl://document/current");
    snapshot.put("name", "Current Document Snapshot");
    snapshot.put("description",
        "Live JSON snapshot of the current Flying Logic document: entities, junctors, groups, edges, domains, and metadata. " +
            "Read this before writing mutation scripts to understand the document structure.");
    snapshot.put("mimeType", "application/json");
    resources.put(snapshot);

    JSONObject result = new JSONObject();
    result.put("resources", resources);
    return MCPJsonRpc.successResponse(id, result);
  }

  /**
   * The URI is tried first against the dynamic snapshot, then against the static registry.
   * Anything else is a -32602 parameter error, while a load failure on a known URI is -32603.
   */
  private JSONObject handleResourcesRead(JSONObject params, Object id) {
    if (params == null) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing params");
    }

    String uri = params.optString("uri", null);
    if (uri == null || uri.isEmpty()) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing uri parameter");
    }

    // Dynamic snapshot resource
    if ("fl://document/current".equals(uri)) {
      // No document id can be given here, so this reads whatever the single-argument capture
      // targets. Its failure becomes a JSON-RPC -32603 error rather than a result with isError
      // set, as on the tool path.
      MCPToolResult result = MCPDocumentSnapshot.capture(mExecutor);
      if (result.isError()) {
        return MCPJsonRpc.errorResponse(id, -32603,
            "Snapshot failed: " + result.getErrorMessage());
      }
      String json = result.getValue();
      // org.json's put removes the key when the value is null, so without this fallback the
      // content item would have no text member at all.
      if (json == null) {
        json = "{}";
      }
      return resourceReadResponse(id, uri, "application/json", json);
    }

    // Static help resources
    String[] info = HELP_RESOURCES.get(uri);
    if (info != null) {
      try {
        // The loader is keyed by index 0, not by the URI. Unlike the fl_get_help tool, an
        // IOException here is an internal error (-32603) that carries the exception message.
        String content = MCPResourceLoader.loadHelpResource(info[0]);
        return resourceReadResponse(id, uri, info[1], content);
      }
      catch (IOException e) {
        return MCPJsonRpc.errorResponse(id, -32603,
            "Resource load failed: " + e.getMessage());
      }
    }

    return MCPJsonRpc.errorResponse(id, -32602, "Unknown resource URI: " + uri);
  }

  /**
   * Wraps one text item in the contents array that resources/read expects; the URI is echoed back
   * so the client can match the item to its request.
   */
  private JSONObject resourceReadResponse(Object id, String uri, String mimeType, String text) {
    JSONObject contentItem = new JSONObject();
    contentItem.put("uri", uri);
    contentItem.put("mimeType", mimeType);
    contentItem.put("text", text);
    JSONArray contents = new JSONArray();
    contents.put(contentItem);
    JSONObject result = new JSONObject();
    result.put("contents", contents);
    return MCPJsonRpc.successResponse(id, result);
  }

  /*==============================================================================*
   | Prompts                                                                      |
   *==============================================================================*/

  // Registry of prompts: name → description
  private static final java.util.Map<String, String> PROMPTS =
      new java.util.LinkedHashMap<String, String>();

  static {
    // Only names present in this map get past handlePromptsGet's containsKey check, so a prompt
    // needs an entry here before its text can be loaded.
    PROMPTS.put("create-exporter", "Generate a Flying Logic exporter script skeleton that registers in the File > Export menu");
    PROMPTS.put("create-importer", "Generate a Flying Logic importer script skeleton that registers in the File > Import menu");
  }

  /**
   * Lists each prompt's name and description in insertion order. No arguments field is emitted, so
   * every prompt is advertised as taking none.
   */
  private JSONObject handlePromptsList(Object id) {
    JSONArray prompts = new JSONArray();
    for (java.util.Map.Entry<String, String> entry : PROMPTS.entrySet()) {
      JSONObject p = new JSONObject();
      p.put("name", entry.getKey());
      p.put("description", entry.getValue());
      prompts.put(p);
    }
    JSONObject result = new JSONObject();
    result.put("prompts", prompts);
    return MCPJsonRpc.successResponse(id, result);
  }

  /**
   * Any prompt arguments are ignored. The loaded text is returned as one user-role message whose
   * content is a single text object, not an array.
   */
  private JSONObject handlePromptsGet(JSONObject params, Object id) {
    if (params == null) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing params");
    }
    String name = params.optString("name", null);
    if (name == null || name.isEmpty()) {
      return MCPJsonRpc.errorResponse(id, -32602, "Missing name parameter");
    }
    if (!PROMPTS.containsKey(name)) {
      return MCPJsonRpc.errorResponse(id, -32602, "Unknown prompt: " + name);
    }
    try {
      String promptText = MCPResourceLoader.loadPrompt(name);

      JSONObject content = new JSONObject();
      content.put("type", "text");
      content.put("text", promptText);

      JSONObject message = new JSONObject();
      message.put("role", "user");
      message.put("content", content);

      JSONArray messages = new JSONArray();
      messages.put(message);

      JSONObject result = new JSONObject();
      // The description is taken from the PROMPTS registry, not from the loaded file.
      result.put("description", PROMPTS.get(name));
      result.put("messages", messages);
      return MCPJsonRpc.successResponse(id, result);
    }
    catch (IOException e) {
      return MCPJsonRpc.errorResponse(id, -32603,
          "Prompt load failed: " + e.getMessage());
    }
  }

  // Derive a human-readable name from a fl://help/ URI
  private static String resourceNameFromUri(String uri) {
    // Takes the last "/" segment and capitalises the first letter of each hyphen-separated word,
    // so quick-start becomes "Quick Start". A doubled hyphen leaves an empty word that still adds
    // a space, giving two spaces in a row.
    String[] parts = uri.split("/");
    String last = parts[parts.length - 1];
    StringBuilder sb = new StringBuilder();
    for (String word : last.split("-")) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      if (word.length() > 0) {
        sb.append(Character.toUpperCase(word.charAt(0)));
        sb.append(word.substring(1));
      }
    }
    return sb.toString();
  }

  /*==============================================================================*
   | Helpers                                                                      |
   *==============================================================================*/

  private boolean isAllowedOrigin(String origin) {
    // Allow 127.0.0.1 and localhost origins only
    return isOriginOfHost(origin, "http://127.0.0.1") || isOriginOfHost(origin, "http://localhost");
  }

  // True if origin is exactly the given scheme+host, optionally followed by a port or path
  private static boolean isOriginOfHost(String origin, String schemeAndHost) {
    // The comparison is case-sensitive and covers plain http only, so an https or upper-case
    // origin fails here.
    if (!origin.startsWith(schemeAndHost)) {
      return false;
    }
    // An origin equal to the scheme and host, with no port, is accepted.
    if (origin.length() == schemeAndHost.length()) {
      return true;
    }
    char next = origin.charAt(schemeAndHost.length());
    // The boundary character stops a host that only begins with the allowed name from passing; a
    // '.' or a letter at this position means a different host.
    return next == ':' || next == '/';
  }

  /**
   * The scheme must be exactly "Bearer" followed by one space, matched case-sensitively.
   * substring(7) removes those seven characters, so "Bearer abc" is compared as "abc".
   */
  private boolean isValidAuth(String authHeader) {
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      // A null header or any other scheme fails before the token is compared.
      return constantTimeEquals(authHeader.substring(7), mServer.getBearerToken());
    }
    return false;
  }

  /**
   * Constant-time string comparison to prevent timing attacks on token validation.
   * Uses MessageDigest.isEqual() which performs a byte-by-byte comparison that
   * takes the same time regardless of where strings differ.
   */
  private static boolean constantTimeEquals(String a, String b) {
    // A null on either side is rejected, so while the server has no token every request fails
    // authorisation.
    if (a == null || b == null) {
      return false;
    }
    // Both strings are compared as UTF-8 bytes; MessageDigest.isEqual returns false when the
    // lengths differ.
    byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
    byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
    return MessageDigest.isEqual(aBytes, bBytes);
  }

  /**
   * Content-Length is taken from the encoded byte array, not the character count, so multi-byte
   * UTF-8 text is sized correctly. Closing the response stream in try-with-resources completes the
   * exchange.
   */
  private void sendJson(HttpExchange exchange, int statusCode, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(statusCode, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  /**
   * Used only for replies outside JSON-RPC (405, 403, 401 and 500), sized and closed the same way
   * as sendJson.
   */
  private void sendText(HttpExchange exchange, int statusCode, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(statusCode, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
