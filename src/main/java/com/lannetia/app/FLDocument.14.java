package com.lannetia.app;
import com.lorrerel.VersionNotSupportedException;
import com.lorrerel.app.RDocument;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.app.scripting.ScriptingManager;
import com.lannetia.app.update.UpdateManager;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.symbol.SymbolManager;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {

  private static FLEditionManager mEdition = FLEditionManager.getInstance();

  private static DomainManager DOMAIN_MANAGER_TEMPLATE;
  private static SymbolManager SYMBOL_MANAGER_TEMPLATE;
  private ResourceBundle bndl = FLRes.r.getBundle();
  private DecisionGraph graph;
  private String exportPath;
  private String domainPath;

  private String author = "";
  private String title = "";
  private String keywords = "";
  private String comments = "";
  public double graphCompactness = 1.0;
  private boolean confidenceVisible;
  private boolean edgeWeightsVisible;

  private boolean noteNumbersVisible;
  private boolean edgeAnnotationsVisible;
  private boolean addEntityAsSuccessor;
  private boolean entityIDVisible;
  private boolean userDefinedAttributesVisible;
 private boolean projectManagementVisible;
  private boolean criticalPathVisible;
  private LayoutEngine.Orientation orientation;
  private LayoutEngine.Bias bias;
  private boolean annotationToBrowse;
  private double entityTitleWidth = 1.0;
  private GraphFontSpec entityTitleFont = EntityShape.getDefaultTitleFont();
  private GraphFontSpec entityClassFont = EntityShape.getDefaultClassFont();
  private GraphFontSpec groupTitleFont = GroupShape.getDefaultTitleFont();
  private GraphFontSpec defaultNoteFont = AnnotationShape.getDefaultNoteFont();
  private GraphFontSpec projectManagementFont = EntityShape.getDefaultDateFont();
  private GraphFontSpec userDefinedAttrsFont = UserDefinedAttrsShape.getDefaultUDAFont();
  private String[] headers;
  private String[] footers;
  private HashMap<String, HashMap<String, String>> inspectorSettings = new HashMap<>();
  private PrintPreferences mPrintPrefs;
  private boolean printShowSelectionHalo;
  private boolean printSaveInk;
  private UUID documentUUID;
  private UUID instanceUUID;
  private int chartTitleColumnWidth = 104;
  private int chartClassColumnWidth = 90;
  private int chartResourceColumnWidth = 60;
  private String canvasMode = "graph";
  private boolean chartClassVisible = true;
  private boolean chartStartDateVisible = true;
  private boolean chartEndDateVisible = true;
  private boolean chartEffortVisible = true;
  private boolean chartCompletionVisible = true;
  private boolean chartResourceVisible = true;
  private UUID loadedDocumentUUID;
  private long fileLastModifiedTime;
  private HashMap<String, Integer> udaLabelData;

  boolean needsLayout;

  private Vector<Runnable> deferredOpenRunables = new Vector<Runnable>();

  private Point2 graphScrollPos = Point2.ZERO;
  private double graphZoomFraction = 1.0;

  private Point2 chartScrollPos = Point2.ZERO;
  private double chartZoomFraction = 1.0;

  private NotificationObserver finalLayoutObserver;

  @Override
  public void saveToStream(OutputStream os) throws Exception {
    // The whole document is serialized to a string before anything is written.
    String s = XML.toString(xmlDocument());

    OutputStreamWriter wr = null;
    try {
      // Output is always UTF-8. Closing the writer also closes the caller's stream.
      wr = new OutputStreamWriter(os, "UTF-8");
      wr.write(s);
      wr.flush();
    } finally {
      if (wr != null) {
        wr.close();
      }
    }
  }

  @Override
  public boolean loadFromStream(InputStream is) throws Exception {
    // Public loads are never shadow loads; only the recovery path loads in shadow mode.
    return loadFromStream(is, false);
  }
  
  private boolean loadFromStream(InputStream is, boolean shadow)
      throws Exception {
    String canvasModeNew = "graph";
    try {
      double offsetX = 0.0;
      double offsetY = 0.0;
      double graphZoom = 1.0;
      double chartOffsetX = 0.0;
      double chartOffsetY = 0.0;
      double chartZoom = 1.0;

      Document doc = XML.parseDocument(is);

      // Older formats are migrated first, so every later read sees the updated structure.
      UpdateManager um = new UpdateManager(doc);

      um.update();
      doc = um.getDom();

      // A scripting callback may replace the DOM entirely. Its result must be a Document, or the
      // cast fails and the load aborts.
      String functionName = FLApplication.myApp().getOpenDocScriptingCallback();
      if (functionName != null) {
        final Object result = ScriptingManager.getManager().invoke(functionName,
            doc);
        doc = (Document) result;
      }

      Element documentNode = doc.getDocumentElement();
      // A missing majorVersion defaults to Integer.MAX_VALUE and is rejected as too new. Only
      // versions 2 through 5 load, and they are checked after the updater and any scripting
      // callback have rewritten the DOM.
      Integer attribute = XML.getAttribute(documentNode, "majorVersion",
          Integer.MAX_VALUE);
      if (attribute > 5) {
        throw new VersionNotSupportedException(bndl.getString(
            "fl.error.file.format.too.new"));
      } else if (attribute < 2) {
        throw new VersionNotSupportedException(bndl.getString(
            "fl.error.file.format.too.old"));
      }

      // In shadow mode this stream is a recovery copy. It is accepted only if its shadowTimestamp
      // equals the modification time recorded by the outer, non-shadow load. A missing attribute
      // yields Long.MIN_VALUE, which never matches the 0 or real timestamp stored there. A false
      // return makes the caller fall through to the normal load.
      if (shadow) {
        long timestamp = XML.getAttribute(documentNode, "shadowTimestamp",
            Long.MIN_VALUE);
        if (timestamp != fileLastModifiedTime) {
          return false;
        }
      } else {
        Number modTime = (Number) getCodecOption("lastModified");
        // This must run before the recursive shadow load below, because that load compares against
        // this value. If the codec gives no timestamp, 0 is stored.
        this.fileLastModifiedTime = modTime != null ? modTime.longValue() : 0;
      }

      Boolean regenUUID = (Boolean) getCodecOption("regenDocumentUUID");
      if (regenUUID == null) {
        regenUUID = Boolean.FALSE;
      }

      String storedUUIDString = XML.getAttribute(documentNode, "uuid", "");
      String uuidString = storedUUIDString;
      // Regenerating gives this document a fresh random UUID and blanks the instance id, which
      // also skips recovery. loadedDocumentUUID still holds the UUID stored in the file.
      if (regenUUID) {
        uuidString = null;
      }

      String instanceUUIDString = XML.getAttribute(
          documentNode, "instance", "");
      if (regenUUID) {
        instanceUUIDString = "";
      }

      // UUID.fromString throws IllegalArgumentException on a malformed stored value, which aborts
      // the whole load.
      this.documentUUID = uuidString != null && uuidString.length() > 0
          ? UUID.fromString(uuidString) : UUID.randomUUID();
      this.loadedDocumentUUID = storedUUIDString != null && storedUUIDString.length() > 0
          ? UUID.fromString(storedUUIDString) : null;

      String shadowPath = null;
      if (!shadow) {
        shadowPath = XML.getAttribute(documentNode, "shadowPath", "");
        if (shadowPath.length() == 0) {
          shadowPath = null;
        }
      }

      // Recovery is tried only on a normal load of an editable edition, when the file has a stored
      // uuid and a non-empty instance id. Both UUIDs are assigned above before the recovery path
      // is derived from this document. If the shadow load throws, the recovery file is deleted and
      // the normal load continues.
      if (!shadow) {
        if (mEdition.isEditable() && this.loadedDocumentUUID != null) {
          if (!instanceUUIDString.isEmpty()) {
            instanceUUID = UUID.fromString(instanceUUIDString);
            final String recoveryPath = FLApplication.pathToRecoveryDoc(this);
            final File file = new File(recoveryPath);
            if (file.isFile()) {
              try {
                if (loadFromStream(new BufferedInputStream(
                    new FileInputStream(file)), true)) {
                  // The recovered content differs from the file on disk, so the document is marked
                  // changed.
                  getUndoSystem().bumpChange();
                  return true;
                }
              } catch (Exception e) {
                file.delete();
              }
            }
          }
        }
      }

      Element canvasSettingsNode = XML.childElement(documentNode,
          "canvasSettings");
      if (canvasSettingsNode != null) {
        graphZoom = XML.getAttribute(canvasSettingsNode, "zoom",
            Double.valueOf(1.0));
        offsetX = XML.getAttribute(canvasSettingsNode, "horizScroll",
            Double.valueOf(0.0));
        offsetY = XML.getAttribute(canvasSettingsNode, "vertScroll",
            Double.valueOf(0.0));
        chartZoom = XML.getAttribute(canvasSettingsNode, "chartZoom",
            Double.valueOf(1.0));
        chartOffsetX = XML.getAttribute(canvasSettingsNode, "chartHorizScroll",
            Double.valueOf(0.0));
        chartOffsetY = XML.getAttribute(canvasSettingsNode, "chartVertScroll",
            Double.valueOf(0.0));

        // The saved canvas mode is honoured only in a non-editable app or with feature set 2.
        // Otherwise the mode stays "graph".
        if (!FLApplication.myApp().isEditable()
            || FLApplication.myApp().hasFeatureSet(2)) {
          canvasModeNew = XML.getAttribute(canvasSettingsNode, "canvasMode",
              canvasModeNew);
        }
      }

      Element chartSettingsNode = XML.childElement(documentNode,
          "chartSettings");
      if (chartSettingsNode != null) {
        chartTitleColumnWidth = XML.getAttribute(chartSettingsNode, "titleWidth",
            chartTitleColumnWidth);
        chartClassColumnWidth = XML.getAttribute(chartSettingsNode, "classWidth",
            chartClassColumnWidth);
        chartResourceColumnWidth = XML.getAttribute(chartSettingsNode,
            "resourceWidth", chartResourceColumnWidth);
        chartClassVisible = XML.getAttribute(chartSettingsNode, "classVisible",
            chartClassVisible);
        chartStartDateVisible = XML.getAttribute(chartSettingsNode,
            "startDateVisible", chartStartDateVisible);
        chartEndDateVisible = XML.getAttribute(chartSettingsNode,
            "finishDateVisible", chartEndDateVisible);
        chartEffortVisible = XML.getAttribute(chartSettingsNode, "effortVisible",
            chartEffortVisible);
        chartCompletionVisible = XML.getAttribute(chartSettingsNode,
            "completionVisible", chartCompletionVisible);
        chartResourceVisible = XML.getAttribute(chartSettingsNode,
            "resourceVisible", chartResourceVisible);
      }

      Element displaySettingsNode = XML.childElement(documentNode,
          "displaySettings");
      if (displaySettingsNode != null) {
        confidenceVisible = XML.getAttribute(displaySettingsNode,
            "confidenceVisible", Boolean.FALSE);
        edgeWeightsVisible = XML.getAttribute(displaySettingsNode,
            "edgeWeightsVisible", Boolean.FALSE);
        edgeAnnotationsVisible = XML.getAttribute(displaySettingsNode,
            "edgeNotesVisible", Boolean.FALSE);
        noteNumbersVisible = XML.getAttribute(displaySettingsNode,
            "noteNumbersVisible", Boolean.FALSE);
        projectManagementVisible = XML.getAttribute(displaySettingsNode,
            "projectManagementVisible", Boolean.FALSE);
        userDefinedAttributesVisible = XML.getAttribute(displaySettingsNode,
            "userDefinedAttrsVisible", Boolean.FALSE);
        entityIDVisible = XML.getAttribute(displaySettingsNode, "entityIdVisible",
            Boolean.FALSE);
        projectManagementVisible = XML.getAttribute(displaySettingsNode,
            "projectManagementVisible", Boolean.FALSE);
        criticalPathVisible = XML.getAttribute(displaySettingsNode,
            "criticalPathVisible", Boolean.FALSE);
        addEntityAsSuccessor = XML.getAttribute(displaySettingsNode,
            "addEntityAsSuccessor", Boolean.FALSE);

        annotationToBrowse = XML.getAttribute(displaySettingsNode,
            "annotationToBrowse", Boolean.FALSE);
        orientation = LayoutEngine.Orientation.fromAttributeName(
            XML.getAttribute(displaySettingsNode, "orientation",
                getDefaultOrientation().toAttributeName())
        );
        bias = LayoutEngine.Bias.fromAttributeName(XML.getAttribute(displaySettingsNode, "bias",
            getDefaultBias().toAttributeName()));
        graphCompactness = XML.getAttribute(
            displaySettingsNode,
            "compactness",
            getDefaultGraphCompactness());

        entityTitleFont = new GraphFontSpec(displaySettingsNode,
            "entityTitleFont", EntityShape.getDefaultTitleFont());
        entityClassFont = new GraphFontSpec(displaySettingsNode, "entityClassFont",
            EntityShape.getDefaultClassFont());
        projectManagementFont = new GraphFontSpec(displaySettingsNode,
            "projMgmtFont", EntityShape.getDefaultDateFont());
        // The stored title width is clamped, so an out-of-range value cannot reach the layout.
        entityTitleWidth = clampTitleWidth(XML.getAttribute(displaySettingsNode,
            "entityTitleWidth", Double.valueOf(1.0)));
        groupTitleFont = new GraphFontSpec(displaySettingsNode, "groupTitleFont",
            GroupShape.getDefaultTitleFont());
        defaultNoteFont = new GraphFontSpec(displaySettingsNode, "annotationFont",
            AnnotationShape.getDefaultNoteFont());
        userDefinedAttrsFont = new GraphFontSpec(displaySettingsNode, "udaFont",
            UserDefinedAttrsShape.getDefaultUDAFont()
        );

        // The project-management flags are rebuilt from this string, with "default" used when the
        // attribute is absent.
        String s = XML.getAttribute(displaySettingsNode, "projMgmtShown", "default");
        initProjMgmtFlagsFromString(s);
      }

      Element documentInfoNode = XML.childElement(documentNode, "documentInfo");
      if (documentInfoNode != null) {
        author = XML.getAttribute(documentInfoNode, "author", "");
        title = XML.getAttribute(documentInfoNode, "title", "");
        keywords = XML.getAttribute(documentInfoNode, "keywords", "");
        comments = XML.getAttribute(documentInfoNode, "comments", "");
      }

			/***********************
			 * INSPECTOR INFORMATION
			 ***********************/
      Element inspectorSettingsNode = XML.childElement(
          documentNode, "inspectorSettings");
      if (inspectorSettingsNode != null) {
        HashMap<String, String> sidebarSettings = new HashMap<>();
        // The sidebar visibility is stored as the string "true" or "false".
        sidebarSettings.put("visibility",
            XML.getAttribute(inspectorSettingsNode, "visibility", Boolean.TRUE
            ).toString());

        inspectorSettings.put("sidebar", sidebarSettings);

        // Like the label list, this matches inspector elements at any depth. Entries without a
        // title are skipped, and a repeated title keeps the last one.
        NodeList inspectorInfoList = inspectorSettingsNode.getElementsByTagName(
            "inspector");

        if (inspectorInfoList != null) {
          for (int i = 0, cnt = inspectorInfoList.getLength(); i < cnt; i++) {
            Element inspectorElement = (Element) inspectorInfoList.item(i);
            String inspectorTitle = XML.getAttribute(inspectorElement, "title", "");
            if (inspectorTitle.length() > 0) {
              String visibility = XML.getAttribute(inspectorElement, "visibility",
                  "minimized");
              // This local map shadows the field, so the field must be reached through this.
              HashMap<String, String> inspectorSettings = new HashMap<>();
              inspectorSettings.put("visibility", visibility);

              String height = XML.getAttribute(inspectorElement, "height", "");
              if (height.length() > 0) {
                inspectorSettings.put("height", height);
              }

              this.inspectorSettings.put(inspectorTitle, inspectorSettings);
            }
          }
        }
      }

			/**********************
			 * PRINT INFORMATION
			 **********************/
      Element printElement = XML.childElement(documentNode, "printSettings");
      if (printElement != null) {
        // Headers and footers are always three slots: left, middle and right. Missing parts become
        // empty strings.
        String[] headers = {XML.getAttribute(printElement, "headerLeft", ""),
            XML.getAttribute(printElement, "headerMiddle",
            ""), XML.getAttribute(printElement, "headerRight", "")};
        this.headers = headers;

        String[] footers = {XML.getAttribute(printElement, "footerLeft", ""),
            XML.getAttribute(printElement, "footerMiddle",
            ""), XML.getAttribute(printElement, "footerRight", "")};
        this.footers = footers;

        // Selection halos print unless the file says otherwise. Ink saving is off unless set.
        printShowSelectionHalo = Boolean.parseBoolean(XML.getAttribute(printElement,
            "showselhalo", "true")
        );

        printSaveInk = Boolean.parseBoolean(XML.getAttribute(printElement,
            "saveInk", "false")
        );

        // Paper settings are layered over the preferences from getPrintPreferences(null). Missing
        // margins fall back to the bundle default.
        mPrintPrefs = new PrintPreferences(getPrintPreferences(null),
            XML.getAttribute(printElement, "paperName", ""),
            XML.getAttribute(printElement, "paperSize", ""),
            XML.getAttribute(printElement, "paperOrientation", ""),
            XML.getAttribute(printElement, "paperMargins",
                bndl.getString("fl.default.margins"))
        );
      }

			/**********************
			 * LABEL INFORMATION
			 **********************/
      Element labelElement = XML.childElement(documentNode, "labelSettings");

      if (labelElement != null) {
        udaLabelData = new HashMap<>();

        // getElementsByTagName matches label elements at any depth, not just direct children.
        NodeList labelInfoList = labelElement.getElementsByTagName("label");

        if (labelInfoList != null) {
          for (int i = 0, cnt = labelInfoList.getLength(); i < cnt; i++) {
            Element lElement = (Element) labelInfoList.item(i);
            // A missing or non-numeric usage attribute makes parseInt throw NumberFormatException,
            // which fails the whole load. A repeated name keeps the last usage seen.
            udaLabelData.put(lElement.getAttribute("name"),
                Integer.parseInt(lElement.getAttribute("usage")));
          }
        }
      }

      final SymbolManager symbolManager;
      // Without a symbols or domains element, each manager is built from its static template
      // alone.
      Element symbols = XML.childElement(documentNode, "symbols");
      if (symbols != null) {
        symbolManager = new SymbolManager(symbols, SYMBOL_MANAGER_TEMPLATE);
      } else {
        symbolManager = new SymbolManager(SYMBOL_MANAGER_TEMPLATE);
      }

      final DomainManager domainManager;
      Element domains = XML.childElement(documentNode, "domains");
      if (domains != null) {
        domainManager = new DomainManager(domains, DOMAIN_MANAGER_TEMPLATE);
      } else {
        domainManager = new DomainManager(DOMAIN_MANAGER_TEMPLATE);
      }

      // Domain class symbols are bound to their symbol elements before the graph is read, so
      // entities and groups resolve against the same manager.
      for (final EntityClass ec : domainManager.entityClassSet()) {
        final Symbol symbol = ec.getSymbol();
        // appData is filled only when unset, so a value already attached to the symbol is kept.
        if (symbol != null && symbol.getAppData() == null) {
          symbol.setAppData(
              symbolManager.getElementForCode(symbol.getSymbolIDCode()));
        }
      }

      Element decisionGraphElement = XML.childElement(documentNode,
          "decisionGraph");
      DecisionGraph graph = new DecisionGraph(decisionGraphElement);

      EntityClass entityClass = null;
      for (final Vertex v : graph.entities()) {
        final EntityClass domainClass = graph.getEntityClass(v);
        // When no class is found, the fallback class is looked up once and reused for every later
        // entity. If there are no domains, or the first domain has no classes, null is assigned.
        if (domainClass == null) {
          // Outside a running script this is an error; while a script is active
          // the entity falls back to the first class of the first domain.
          if (!ScriptingManager.getManager().isScriptActive()) {
            throw new IllegalStateException("Entity "
                + v.eid()
                + " has no domain class — assign a class UUID in the XSLT output");
          }
          if (entityClass == null && !domainManager.domains().isEmpty()) {
            final List<EntityClass> classes = ((Domain) domainManager.domains().get(0)).classes();
            if (!classes.isEmpty()) {
              entityClass = classes.get(0);
            }
          }
          graph.setEntityClass(v, entityClass, null);
        } else {
          // The class is replaced by the instance with the same UUID from this document's
          // DomainManager, so the graph shares the manager's class objects.
          graph.setEntityClass(v,
              domainManager.entityClassForUUID(domainClass.getUUID()), null);
        }
        final Symbol symbol = graph.getSymbol(v);
        if (symbol != null && symbol.getAppData() == null) {
          symbol.setAppData(
              symbolManager.getElementForCode(symbol.getSymbolIDCode()));
        }
      }

      for (final Vertex v : graph.groups()) {
        final Symbol symbol = graph.getSymbol(v);
        if (symbol != null && symbol.getAppData() == null) {
          symbol.setAppData(
              symbolManager.getElementForCode(symbol.getSymbolIDCode()));
        }
      }

      setup(graph, domainManager, symbolManager);

      // Sync the domain visibility submenu once the document window exists.
      deferredOpenRunables.add(() -> {
        final FLDocumentController documentController = myDocumentController();
        if (documentController != null) {
          final FLDocumentWindow documentWindow = documentController.myWindow();
          if (documentWindow != null) {
            documentWindow.getActions().syncDomainVisibilitySubMenu(true);
          }
        }
      });

      renumberNotes();

      // Only the controller is told that a format update happened; the message is shown later.
      if (um.didUpdate()) {
        ((FLDocumentController) documentController()).setUpdateMessageNeeded(
            true);
      }

      // This is reached only when no recovery copy was used, because a successful recovery returns
      // early. It is also never reached in shadow mode, where shadowPath stays null.
      if (shadowPath != null) {
        documentController().changeFilePath(new File(shadowPath));
      }

      final double initialZoom = graphZoom;
      final Point2 initialOffset = new Point2(offsetX, offsetY);
      final double finalChartZoomAndScroll = chartZoom;
      final Point2 finalChartOffsetXAndY = new Point2(chartOffsetX, chartOffsetY);
      final String finalContentViewMode = canvasModeNew;

      // These values are applied now and again when the deferred runnable runs, so the file's
      // values are the ones in place at that point too.
      graphZoomFraction = initialZoom;
      graphScrollPos = initialOffset;
      chartZoomFraction = finalChartZoomAndScroll;
      chartScrollPos = finalChartOffsetXAndY;
      canvasMode = finalContentViewMode;

      deferredOpenRunables.add(() -> {
        graphZoomFraction = initialZoom;
        graphScrollPos = initialOffset;
        chartZoomFraction = finalChartZoomAndScroll;
        chartScrollPos = finalChartOffsetXAndY;
        // needsLayout is captured when the deferred runnable runs, not when the document is
        // parsed.
        final boolean needsLayout = FLDocument.this.needsLayout;

        // The observer restores the view only if the window still belongs to this controller. It
        // then switches the canvas mode if needed and applies the scroll and zoom for that mode.
        finalLayoutObserver = msgObj -> {
          FLDocumentController docController = this.myDocumentController();
          FLDocumentWindow window = docController.myWindow();
          if ((window != null)
              && (window.myDocumentController() == docController)) {
            if (canvasMode.equals("graph")) {
              if (window.getCanvasMode().equals("chart")) {
                window.setCanvasMode("graph");
              }
              window.setGraphScrollAndZoom(initialOffset.asPoint2i(),
                  initialZoom);
            } else {
              if (window.getCanvasMode().equals("graph")) {
                window.setCanvasMode("chart");
              }
              window.setChartScrollAndZoom(finalChartOffsetXAndY.asPoint2i(),
                  finalChartZoomAndScroll);
            }
          }
          // The observer is registered only when a layout was pending, so it is removed only in
          // that case.
          if (needsLayout) {
            NotificationCenter.defaultCenter().removeObserver(
                finalLayoutObserver, "DID_LAYOUT",
                FLDocument.this);
          }
          finalLayoutObserver = null;
          // The document queue is advanced here on success and in the catch below on failure, so
          // the queue moves on either way.
          FLApplication.myApp().processDocumentQueue(true);
        };

        // Restore the view after the pending layout, or right away if none is pending.
        if (needsLayout) {
          NotificationCenter.defaultCenter().addObserver(finalLayoutObserver,
              "DID_LAYOUT", FLDocument.this,
              true);
        } else {
          finalLayoutObserver.observeNotification(null);
        }
      });
      // The codec options lastModified and regenDocumentUUID have been consumed by this point.
      clearCodecOptions();
      return true;
    } catch (Exception e) {
      clearCodecOptions();
      FLApplication.myApp().processDocumentQueue(true);
      throw e;
    }
  }

  public String getExportPath() {
    return exportPath;
  }

  public void setExportPath(String exportPath) {
    this.exportPath = exportPath;
  }

  public String getDomainPath() {
    return domainPath;
  }

  public void setDomainPath(String domainPath) {
    this.domainPath = domainPath;
  }
}
