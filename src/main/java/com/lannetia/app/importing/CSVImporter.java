/*
 * Reads the whole file into a string with the chosen encoding and parses it with Commons CSV using
 * the chosen delimiter and header option. When columns are still to be chosen, it first shows the
 * settings dialog on one parse, then parses again for the import. Rows become elements in a first
 * pass that records each under its row name, and a second pass turns the links column into parent
 * links or connections. All changes run with the display locked, inside one coalesced undo step
 * that a finally block closes.
 */
package com.lannetia.app.importing;

import com.lorrerel.LazyOpenInputStream;
import com.lorrerel.graph.EID;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Imports a CSV file, one element per row: the title, class and annotation columns describe the
 * element, and the connections (or children) column names other rows, by row number or by the
 * value in the row index column. A row with children becomes a group holding them.
 */
public class CSVImporter implements Importer {
  private final FLDocument document;
  /**
   * Not final: it is replaced by the dialog's result when columns are asked for.
   */
  private CSVImportAttributes attrs;
  /** The settings so far came from the pre-open dialog, so the columns are asked for once the file is open. */
  private final boolean askColumns;

  public CSVImporter(FLDocument document, CSVImportAttributes attrs, boolean askColumns) {
    this.document = document;
    this.attrs = attrs;
    this.askColumns = askColumns;
  }

  @Override
  public boolean importing(LazyOpenInputStream inputStream) throws Exception {
    String encoding = (String) attrs.get(CSVImportAttributes.TEXT_ENCODING);
    // A missing or unknown encoding falls back to ISO-8859-1.
    Charset charset = CSVImportAttributes.UTF_8.equals(encoding) ? StandardCharsets.UTF_8
        : CSVImportAttributes.ASCII.equals(encoding) ? StandardCharsets.US_ASCII : StandardCharsets.ISO_8859_1;
    String separator = (String) attrs.get(CSVImportAttributes.COLUMN_SEPARATOR);
    // Tab or semicolon when chosen, otherwise comma.
    char delimiter = CSVImportAttributes.TAB.equals(separator) ? '\t'
        : CSVImportAttributes.SEMICOLON.equals(separator) ? ';' : ',';
    CSVFormat.Builder format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setIgnoreEmptyLines(true);
    if (Boolean.TRUE.equals(attrs.get(CSVImportAttributes.HAS_HEADER_ROW))) {
      // With a header row, the first record gives the names and is skipped; blank or duplicate
      // names are allowed, and columns are still addressed by index below.
      format.setHeader().setSkipHeaderRecord(true).setAllowMissingColumnNames(true).setAllowDuplicateHeaderNames(true);
    }

    // The text is kept in memory so it can be parsed twice, once for the dialog and once for the
    // import.
    String text = new String(inputStream.getInputStream().readAllBytes(), charset);
    if (askColumns) {
      try (CSVParser parser = CSVParser.parse(text, format.build())) {
        CSVImportSettingsDialog dlg = new CSVImportSettingsDialog(document.myDocumentController(), parser);
        dlg.setVisible(true);
        // A null result stops the import with false, before the document is touched.
        if (dlg.getImportAttributes() == null) {
          return false;
        }
        attrs = dlg.getImportAttributes();
        CSVImportAttributes.saveToPreferences(FLApplication.myApp().getUserPreferenceNode(), attrs);
      }
    }
    List<CSVRecord> rows;
    try (CSVParser parser = CSVParser.parse(text, format.build())) {
      rows = parser.getRecords();
    }

    int titleCol = column(CSVImportAttributes.ELEMENT_TITLE);
    int classCol = column(CSVImportAttributes.ELEMENT_CLASS);
    int noteCol = column(CSVImportAttributes.ANNOTATION);
    int childrenCol = column(CSVImportAttributes.CHILDREN);
    // A children column, when set, takes the place of the connections column, so only one of them
    // is used.
    int linksCol = childrenCol >= 0 ? childrenCol : column(CSVImportAttributes.CONNECTIONS);
    int rowIndex = column(CSVImportAttributes.ROW_INDEX);
    String sep = (String) attrs.get(CSVImportAttributes.INTERNAL_SEPARATOR);
    // With SUCCESSORS each row is connected to the rows it names; otherwise the named rows are
    // connected to it.
    boolean successors = CSVImportAttributes.SUCCESSORS.equals(attrs.get(CSVImportAttributes.CONNECTIONS_TYPE));

    // Rows are named by number (from 1 or 0) or, when a row index column is chosen, by its value.
    Map<String, EID> byName = new HashMap<>();
    List<EID> elements = new ArrayList<>();
    // The row index setting serves two uses: an Integer picks a name column, the zero-basis marker
    // numbers rows from 0, and any other value numbers them from 1. Example: with basis 1 the
    // third record is named "3".
    int basis = CSVImportAttributes.ZERO_BASIS.equals(attrs.get(CSVImportAttributes.ROW_INDEX)) ? 0 : 1;

    document.lockDisplay();
    document.beginCoalesceUndo();
    try {
      for (int r = 0; r < rows.size(); r++) {
        CSVRecord row = rows.get(r);
        EID eid;
        // A row with a non-empty children cell becomes a group, and its id is read back as the
        // first element of the selection after grouping; other rows add an entity of the class
        // named in the class column.
        if (childrenCol >= 0 && !value(row, childrenCol).isEmpty()) {
          document.clearSelection();
          document.groupSelection();
          eid = document.selection().iterator().next();
        } else {
          document.clearSelection();
          document.addEntity(entityClass(value(row, classCol)), null, false, false, true);
          eid = document.selection().iterator().next();
        }
        if (titleCol >= 0) {
          document.setTitleForElement(value(row, titleCol), eid);
        }
        if (noteCol >= 0 && !value(row, noteCol).isEmpty()) {
          document.setNoteForElement(value(row, noteCol), eid);
        }
        elements.add(eid);
        // A later row with the same name replaces the earlier one in the map.
        byName.put(rowIndex >= 0 ? value(row, rowIndex) : Integer.toString(r + basis), eid);
      }

      for (int r = 0; linksCol >= 0 && r < rows.size(); r++) {
        String links = value(rows.get(r), linksCol);
        // Without a separator the whole cell is one name; Pattern.quote makes the separator
        // literal, so "|" or "." split as written. Example: separator ";" and cell "2; 5" give the
        // names "2" and "5" after trimming.
        for (String item : sep == null || sep.isEmpty() ? new String[] { links } : links.split(java.util.regex.Pattern.quote(sep))) {
          EID other = byName.get(item.trim());
          // Names that match no row, and a row naming itself, are skipped.
          if (other == null || other == elements.get(r)) {
            continue;
          }
          if (childrenCol >= 0) {
            // The named row's element becomes a child of this row's group.
            document.setParent(other, elements.get(r));
          } else if (successors) {
            document.connect(elements.get(r), other);
          } else {
            document.connect(other, elements.get(r));
          }
        }
      }
      // The import ends with nothing selected.
      document.clearSelection();
    } finally {
      // Runs even when a row throws, so the undo step is still closed and the display unlocked.
      document.sanitize();
      document.endCoalesceUndo(FLRes.r.get("fl.import.csv"));
      document.unlockDisplay(false);
    }
    return true;
  }

  private int column(String key) {
    Object v = attrs.get(key);
    // Anything other than an Integer, including a missing key, means no column (-1).
    return v instanceof Integer ? (Integer) v : -1;
  }

  private static String value(CSVRecord row, int column) {
    // Missing cells, short rows and a column of -1 all read as an empty string.
    return column >= 0 && column < row.size() ? row.get(column).trim() : "";
  }

  /** A custom class with the name wins over a built-in one; no name or no match gives the default. */
  private EntityClass entityClass(String name) {
    EntityClass found = null;
    for (Domain domain : document.getDomainManager().domains()) {
      for (EntityClass candidate : domain.classes()) {
        // A match replaces a built-in class found earlier but never a custom one, so the first
        // custom match wins, and among built-ins only the last. An empty name matches only a class
        // whose name is empty.
        if (candidate.getName().equals(name) && (found == null || found.isBuiltIn())) {
          found = candidate;
        }
      }
    }
    return found != null ? found : document.getDefaultEntityClass();
  }
}
