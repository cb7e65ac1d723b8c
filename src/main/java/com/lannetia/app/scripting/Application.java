/*
 * Scripts get this object as the global "Application", which ScriptingManager binds once per run.
 * Its constants give scripts the command IDs and option names that the export, import, find,
 * layout and resource calls take. getDocuments and openDocument wrap each FLDocument through
 * Document.getDocument. importDocument either hands CSV and project imports to the frontmost
 * document's wrapper or, for the stylesheet command, resolves an input file and a stylesheet and
 * loads through an XSLImporter. The two file choosers share state: chosen records the parent
 * directory of each pick in mLastAskDirectory, which callers copy into mAskDirectories under a
 * purpose key so that the next getAskDirectory for that key starts there.
 */
package com.lannetia.app.scripting;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.filedialog.RFileDialog;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLFind;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.importing.CSVImportAttributes;
import com.lannetia.app.importing.DiagramImportAttributes;
import com.lannetia.app.importing.XSLImporter;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JRootPane;

import org.python.core.PyDictionary;
import org.python.core.PyList;

/**
 * The application as scripts see it (the global "Application"): the open documents, opening and
 * importing documents, file choosers that remember their directories, and the constants that the
 * scripting calls take.
 */
public class Application {
  /**
   * Command IDs that scripts pass to the export and import calls; importDocument compares its
   * commandId with IMPORT_DIAGRAM_XSLT by string equality, so any other value is sent on to the
   * frontmost document.
   */
  public static final String EXPORT_DIAGRAM_PDF = "export.disgram.pdf";
  public static final String EXPORT_DIAGRAM_JPEG = "export.disgram.jpeg";
  public static final String EXPORT_DIAGRAM_PNG = "export.disgram.png";
  public static final String EXPORT_DIAGRAM_SVG = "export.disgram.svg";
  public static final String EXPORT_DIAGRAM_DOT = "export.disgram.dot";
  public static final String EXPORT_DIAGRAM_MERMAID = "export.disgram.mmd";
  public static final String EXPORT_ANNOTATIONS_PDF = "export.annotations.pdf";
  public static final String EXPORT_ANNOTATIONS_TEXT = "export.annotations.text";
  public static final String EXPORT_OUTLINE_OPML = "export.outline.opml";
  public static final String EXPORT_DIAGRAM_PROJECT_XML = "export.diagram.project.xml";
  public static final String EXPORT_DIAGRAM_PROJECT_MPX = "export.diagram.project.mpx";
  public static final String EXPORT_DIAGRAM_CONCERTO = "export.diagram.concerto";
  public static final String EXPORT_DIAGRAM_XSLT = "export.diagram.xslt";
  public static final String IMPORT_DIAGRAM_CSV = "import.disgram.csv";
  public static final String IMPORT_DIAGRAM_PROJECT = "import.disgram.project";
  public static final String IMPORT_DIAGRAM_XSLT = "import.disgram.xslt";

  /**
   * The round-trip option name and its two values are taken from the export settings, so scripts
   * use the same strings those settings define.
   */
  public static final String MSPROJECT_EXPORT_ROUNDTRIP = MSProjectExportAttributes.ROUNDTRIP;
  public static final String MSPROJECT_EXPORT_ROUNDTRIP_LOW_CUSTOM_FIELDS = MSProjectExportAttributes.RoundtripOptions.LowCustomFields.toString();
  public static final String MSPROJECT_EXPORT_ROUNDTRIP_HIGH_CUSTOM_FIELDS = MSProjectExportAttributes.RoundtripOptions.HighCustomFields.toString();

  /**
   * Find option names come from the settings enums' attribute names, so a script dictionary keyed
   * by them lines up with the find settings' own keys.
   */
  public static final String FIND_CASE_SENSITIVE = FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName();
  public static final String FIND_WHOLE_WORDS_ONLY = FindAttributes.StandardSettings.WHOLE_WORDS_ONLY.toAttributeName();
  public static final String FIND_REGULAR_EXPRESSION = FindAttributes.StandardSettings.REGULAR_EXPRESSION.toAttributeName();
  public static final String FIND_SEARCH_TITLES = FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName();
  public static final String FIND_SEARCH_ANNOTATIONS = FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName();
  public static final String FIND_SEARCH_ENTITY_ID = FLFind.FLFindSettings.SEARCH_ENTITYID.toAttributeName();
  public static final String FIND_SEARCH_ATTRIBUTE_NAMES = FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName();
  public static final String FIND_SEARCH_ATTRIBUTE_VALUES = FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName();
  public static final String FIND_SEARCH_RESOURCES = FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName();
  public static final String FIND_SELECT_COLLAPSED_GROUPS = FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS.toAttributeName();

  public static final String INSPECTOR_OPEN = "open";
  public static final String INSPECTOR_CLOSED = "closed";

  /**
   * Script-side Symbol wrappers around the library's sentinel symbols for no symbol and for an
   * inherited symbol.
   */
  public static final Symbol NO_SYMBOL = new Symbol(com.lorrerel.symbol.Symbol.NO_SYMBOL);
  public static final Symbol INHERIT_SYMBOL = new Symbol(com.lorrerel.symbol.Symbol.INHERIT_SYMBOL);

  /**
   * Resource assignment modes, made available to scripts.
   */
  public static final ResourceAssignment RESOURCE_FIXED_EFFORT = ResourceAssignment.ASSIGN_FIXED_EFFORT;
  public static final ResourceAssignment RESOURCE_FIXED_DURATION = ResourceAssignment.ASSIGN_FIXED_DURATION;
  public static final ResourceAssignment RESOURCE_FIXED_UNITS = ResourceAssignment.ASSIGN_FIXED_UNITS;

  /**
   * Layout orientation and bias values, made available to scripts.
   */
  public static final LayoutEngine.Orientation ORIENTATION_LEFT_TO_RIGHT = LayoutEngine.Orientation.LEFT_TO_RIGHT;
  public static final LayoutEngine.Orientation ORIENTATION_RIGHT_TO_LEFT = LayoutEngine.Orientation.RIGHT_TO_LEFT;
  public static final LayoutEngine.Orientation ORIENTATION_TOP_TO_BOTTOM = LayoutEngine.Orientation.TOP_TO_BOTTOM;
  public static final LayoutEngine.Orientation ORIENTATION_BOTTOM_TO_TOP = LayoutEngine.Orientation.BOTTOM_TO_TOP;
  public static final LayoutEngine.Orientation ORIENTATION_INNER_TO_OUTER = LayoutEngine.Orientation.INNER_TO_OUTER;
  public static final LayoutEngine.Orientation ORIENTATION_OUTER_TO_INNER = LayoutEngine.Orientation.OUTER_TO_INNER;
  public static final LayoutEngine.Bias BIAS_START = LayoutEngine.Bias.START;
  public static final LayoutEngine.Bias BIAS_END = LayoutEngine.Bias.END;

  /**
   * Start directory for each file-chooser purpose key; it is filled only by setAskDirectory, and a
   * key that was never set falls back to the home directory.
   */
  private final Map<String, String> mAskDirectories = new HashMap<>();
  /**
   * Parent directory of the most recent file picked in requestForOpenFile or requestForSaveFile;
   * it is null until a file is picked and stays unchanged when a dialog is cancelled.
   */
  private String mLastAskDirectory;

  /** Every open document. */
  public PyList getDocuments() {
    PyList result = new PyList();
    // Documents that are not FLDocuments are skipped, as are those for which Document.getDocument
    // gives null.
    for (RDocument d : AbstractApplication.app().documents()) {
      if (d instanceof FLDocument) {
        Document doc = Document.getDocument((FLDocument) d);
        if (doc != null) {
          result.add(doc);
        }
      }
    }
    return result;
  }

  /** The vertex operators that entities and junctors can take. */
  public PyList getVertexOperators() {
    PyList result = new PyList();
    // Each operator is wrapped in a new scripting VertexOperator on every call.
    for (com.lannetia.logicgraph.operator.VertexOperator op : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
      result.add(new com.lannetia.app.scripting.graph.VertexOperator(op));
    }
    return result;
  }

  /** Opens a document; the named script function, if any, may rewrite its XML before it loads. */
  public Document openDocument(String filePath, String callback) {
    return Document.getDocument(FLApplication.myApp().openDocumentFromFile(filePath, callback));
  }

  /**
   * Imports a file into a new document. Through a stylesheet ("import.disgram.xslt") the options
   * xslt.ask, xslt.file and xslt.string give the stylesheet, the last one given winning; the CSV
   * and project imports go through the frontmost document.
   */
  public Document importDocument(String commandId, String filePath, PyDictionary params) throws ScriptingException {
    // Any command other than the stylesheet import goes to the frontmost FLDocument's wrapper with
    // the params unchanged; with no such document the result is null.
    if (!IMPORT_DIAGRAM_XSLT.equals(commandId)) {
      RDocument top = AbstractApplication.app().getTopDocument(true);
      return top instanceof FLDocument ? Document.getDocument((FLDocument) top).importDocument(commandId, filePath, params) : null;
    }
    // With no path, the user is asked, starting in the "app.import" directory. A cancel returns
    // null, and a pick stores its parent directory under that key for the next ask.
    if (filePath == null) {
      filePath = requestForOpenFile(getAskDirectory("app.import"));
      if (filePath == null) {
        return null;
      }
      setAskDirectory("app.import", getLastAskDirectory());
    }
    InputStream xslt = null;
    try {
      // The order of these checks sets precedence: xslt.ask opens a chooser first, then xslt.file
      // replaces its stream, then xslt.string replaces both. So with all three given, the string
      // wins. A cancelled stylesheet chooser returns null without importing.
      if (params != null && params.get("xslt.ask") != null && Document.convertToBoolean(params.get("xslt.ask"))) {
        String xsltPath = requestForOpenFile(getAskDirectory("app.import"));
        if (xsltPath == null) {
          return null;
        }
        xslt = new FileInputStream(xsltPath);
      }
      if (params != null && params.get("xslt.file") != null) {
        xslt = new FileInputStream(params.get("xslt.file").toString());
      }
    } catch (IOException e) {
      throw new ScriptingException(e.getMessage());
    }
    if (params != null && params.get("xslt.string") != null) {
      // The string is encoded as UTF-8 bytes before the importer reads it.
      xslt = new ByteArrayInputStream(params.get("xslt.string").toString().getBytes(StandardCharsets.UTF_8));
    }
    // With params None, or none of the three options given, nothing supplies a stylesheet and the
    // import stops here.
    if (xslt == null) {
      throw new ScriptingException("No stylesheet: give xslt.file, xslt.string or xslt.ask");
    }
    // A null from loadFromImporter is reported as a ScriptingException naming the input file.
    FLDocument imported = FLApplication.myApp().loadFromImporter(new XSLImporter(xslt, new File(filePath)));
    if (imported == null) {
      throw new ScriptingException("XSLT import failed for: " + filePath);
    }
    return Document.getDocument(imported);
  }

  /** CSV import settings from a script's dictionary (keys as in CSVImportAttributes), or None for the dialog. */
  public static CSVImportAttributes buildCSVAttrs(PyDictionary params) {
    if (params == null) {
      return null;
    }
    CSVImportAttributes attrs = new CSVImportAttributes();
    // Each key is converted with toString, and each value is put as the dictionary's get returns
    // it, with no further conversion.
    for (Object key : params.keySet()) {
      attrs.put(key.toString(), params.get(key));
    }
    return attrs;
  }

  /** Project import settings from a script's dictionary (keys as in DiagramImportAttributes), or None for the dialog. */
  public static DiagramImportAttributes buildProjectAttrs(PyDictionary params) {
    if (params == null) {
      return null;
    }
    DiagramImportAttributes attrs = new DiagramImportAttributes();
    // Same copying as buildCSVAttrs: keys become strings and values are passed through.
    for (Object key : params.keySet()) {
      attrs.put(key.toString(), params.get(key));
    }
    return attrs;
  }

  /** The directory a file chooser for this purpose starts in: the last one used, else the home directory. */
  public String getAskDirectory(String key) {
    // For example, getAskDirectory("app.import") before any pick gives the user.home system
    // property.
    String dir = mAskDirectories.get(key);
    return dir != null ? dir : System.getProperty("user.home");
  }

  /**
   * Storing null for a key makes getAskDirectory fall back to the home directory again.
   */
  public void setAskDirectory(String key, String directory) {
    mAskDirectories.put(key, directory);
  }

  /** The directory of the file last chosen in any of these choosers. */
  public String getLastAskDirectory() {
    return mLastAskDirectory;
  }

  /**
   * Opens the platform's load dialog, owned by the frontmost document's window, and returns the
   * chosen path, or null when nothing is chosen.
   */
  public String requestForOpenFile(String directory) {
    JRootPane rp = rootPane();
    RFileDialog dlg = Platform.getPlatform().getFileOpener(rp, directory);
    dlg.askForLoadFile(rp);
    return chosen(dlg.getSelectedFile());
  }

  public String requestForSaveFile(String directory, String fileName) {
    JRootPane rp = rootPane();
    // With a file name, the dialog starts at the directory joined with that name, so "/tmp" and
    // "out.pdf" give "/tmp/out.pdf"; without a name it starts at the directory alone.
    RFileDialog dlg = Platform.getPlatform().getFileSaver(rp, fileName != null ? new File(directory, fileName).getPath() : directory);
    dlg.askForSaveFile(rp);
    return chosen(dlg.getSelectedFile());
  }

  /**
   * Both choosers pass their result through here, so getLastAskDirectory reflects whichever
   * chooser last had a pick; a null file leaves it unchanged.
   */
  private String chosen(File file) {
    if (file == null) {
      return null;
    }
    mLastAskDirectory = file.getParent();
    return file.getPath();
  }

  /**
   * The root pane of any window of the frontmost document, or null when no document is open; the
   * file dialogs take it as their owner.
   */
  private static JRootPane rootPane() {
    RDocument top = AbstractApplication.app().getTopDocument(true);
    return top != null ? top.documentController().anyDocumentWindow().getRootPane() : null;
  }
}
