package com.lannetia.app.importing;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A HashMap to store the various settings that can be used to tailor the
 * import of a CSV file to input a LanneTia document.
 * 
 * Values for the keys may be null.
 * 
 */
public class CSVImportAttributes extends HashMap<String, Object> {

  // Pre-open phase
  
  /**
   * Text encoding.
   * Value can be <code>CSVImportAttributes.LATIN_1</code> or
   * <code>CSVImportAttributes.UTF_8</code> or
   * <code>CSVImportAttributes.ASCII</code>.
   * Default value is <code>CSVImportAttributes.LATIN_1</code>.
   */
  public static final String TEXT_ENCODING = "encoding";
  /**
   * Value for the key <code>CSVImportAttributes.TEXT_ENCODING</code>
   */
  public static final String LATIN_1 = "iso88591";
  /**
   * Value for the key <code>CSVImportAttributes.TEXT_ENCODING</code>
   */
  public static final String UTF_8 = "utf8";
  /**
   * Value for the key <code>CSVImportAttributes.TEXT_ENCODING</code>
   */
  public static final String ASCII = "ascii";
  
  /**
   * Column separator.
   * Value can be <code>CSVImportAttributes.COMMA</code> or
   * <code>CSVImportAttributes.TAB</code> or
   * <code>CSVImportAttributes.SEMICOLON</code>.
   * Default value is <code>CSVImportAttributes.COMMA</code>.
   */
  public static final String COLUMN_SEPARATOR = "separator";
  /**
   * Value for the key <code>CSVImportAttributes.COLUMN_SEPARATOR</code>
   */
  public static final String COMMA = "commas";
  /**
   * Value for the key <code>CSVImportAttributes.COLUMN_SEPARATOR</code>
   */
  public static final String TAB = "tabs";
  /**
   * Value for the key <code>CSVImportAttributes.COLUMN_SEPARATOR</code>
   */
  public static final String SEMICOLON = "semicolons";
  
  /**
   * Boolean value indicating that the CSV file has a header row.
   * First row column titles may be used to identify columns.
   * Default value is <code>true</code>.
   */
  public static final String HAS_HEADER_ROW = "header.row";
  
  /**
   * Boolean value. Default value: False.
   */
  public static final String NEW_DOCUMENT = "new.document";
  
  
  // Post-open phase

  /**
   * Integer identifying a column value but with a negative number.<br>
   * Enables such usage as: If (value).intValue() &lt; 0 then column not in use.
   */
  public static final Integer UNUSED = -1;

  /**
   * Integer identifying the column containing a title.
   */
  public static final String ELEMENT_TITLE = "title.column";

  /**
   * Integer identifying the column containing an element class.
   */
  public static final String ELEMENT_CLASS = "class.column";

  /**
   * Integer identifying column containing link or connection information.
   *
   * Each value within the column may contain multiple elements separated by an arbitrary
   * string specified with the key <code>CSVImportAttributes.INTERNAL_SEPARATOR</code>.<br>
   * Value is interpreted as the list of predecessor titles if
   * <code>CSVImportAttributes.CONNECTIONS_TYPE</code> is set to
   * <code>CSVImportAttributes.PREDECESSORS</code>.<br>
   * Value is interpreted as the list of succesor titles if
   * <code>CSVImportAttributes.CONNECTIONS_TYPE</code> is set to
   * <code>CSVImportAttributes.SUCCESSORS</code>.
   */
  public static final String CONNECTIONS = "connections.column";

  /**
   * Connection type. Value may be <code>CSVImportAttributes.PREDECESSORS</code>
   * or <code>CSVImportAttributes.SUCCESSORS</code>.
   */
  public static final String CONNECTIONS_TYPE = "connections.type";
  /**
   * Value for the key <code>CSVImportAttributes.CONNECTIONS_TYPE</code>
   */
  public static final String PREDECESSORS = "predecessors";
  /**
   * Value for the key <code>CSVImportAttributes.CONNECTIONS_TYPE</code>
   */
  public static final String SUCCESSORS = "successors";

  /**
   * Integer identifying the column containing a list of children.
   * Value is interpreted as the list of children that are child elements.<br>
   * Note this is the reverse order of <code>CSVImportAttributes.PREDECESSORS</code> and
   * <code>CSVImportAttributes.SUCCESSORS</code>.<br>
   * Not to be used with <code>CSVImportAttributes.CONNECTIONS</code>.
   */
  public static final String CHILDREN = "children.column";

  /**
   * String that may be used to separate multiple items within a column value.<br>
   * Default value is a space (" ").
   */
  public static final String INTERNAL_SEPARATOR = "internal.separator";

  /**
   * <code>CSVImportAttributes.ONE_BASIS</code> or <code>CSVImportAttributes.ZERO_BASIS</code>
   * indicating if the user's CSV file is numbered starting from one or zero.
   */
  public static final String ROW_INDEX = "row.index";

  /**
   * Sentinel stored under ROW_INDEX, not a column index; kept negative so it never collides with a
   * real column number. The dialog maps it to combo index 0 by adding 2.
   */
  public static final Integer ONE_BASIS = -2;

  /**
   * Maps to combo index 1 in the row index dropdown (-1 + 2). It has the same value as UNUSED, so
   * a row index of -1 reads as zero basis.
   */
  public static final Integer ZERO_BASIS = -1;

  /**
   * Integer indicating which column, if any, contains an annotation, or note.
   * If <code>null</code> or negative, no column for annotations was identified.
   */
  public static final String ANNOTATION = "annotation.column";
  
  /**
   * Default constructor
   */
  public CSVImportAttributes() {
    // These defaults must match the fallbacks used in loadFromPreferences; otherwise a fresh
    // instance and one loaded from empty preferences would differ.
    put(NEW_DOCUMENT, false);
    put(COLUMN_SEPARATOR, COMMA);
    put(TEXT_ENCODING, LATIN_1);
    put(HAS_HEADER_ROW, true);
    // Column keys hold UNUSED (-1) rather than null, so the unboxing casts in saveToPreferences do
    // not throw on a fresh instance.
    put(ELEMENT_TITLE, UNUSED);
    put(ELEMENT_CLASS, UNUSED);
    put(CONNECTIONS, UNUSED);
    put(CONNECTIONS_TYPE, PREDECESSORS);
    put(CHILDREN, UNUSED);
    put(INTERNAL_SEPARATOR, " ");
    put(ROW_INDEX, ONE_BASIS);
    put(ANNOTATION, UNUSED);
  }
  
  /**
   * Updates {@code pref} with the current values in {@code importAttributes}.
   */
  public static void saveToPreferences(Preferences pref, CSVImportAttributes importAttributes) {
    // Every cast here unboxes, so a null value under any of these keys throws
    // NullPointerException. Callers must keep all twelve keys filled, as the constructor does.
    pref.putBoolean(NEW_DOCUMENT, (Boolean) importAttributes.get(NEW_DOCUMENT));
    pref.put(COLUMN_SEPARATOR, (String) importAttributes.get(COLUMN_SEPARATOR));
    pref.put(TEXT_ENCODING, (String) importAttributes.get(TEXT_ENCODING));
    pref.putBoolean(HAS_HEADER_ROW, (Boolean) importAttributes.get(HAS_HEADER_ROW));
    pref.putInt(ELEMENT_TITLE, (Integer) importAttributes.get(ELEMENT_TITLE));
    pref.putInt(ELEMENT_CLASS, (Integer) importAttributes.get(ELEMENT_CLASS));
    pref.putInt(CONNECTIONS, (Integer) importAttributes.get(CONNECTIONS));
    pref.put(CONNECTIONS_TYPE, (String) importAttributes.get(CONNECTIONS_TYPE));
    pref.putInt(CHILDREN, (Integer) importAttributes.get(CHILDREN));
    pref.put(INTERNAL_SEPARATOR, (String) importAttributes.get(INTERNAL_SEPARATOR));
    pref.putInt(ROW_INDEX, (Integer) importAttributes.get(ROW_INDEX));
    pref.putInt(ANNOTATION, (Integer) importAttributes.get(ANNOTATION));
    // A failed sync is only printed. The values stay in the Preferences node, and the caller is
    // never told that writing to the backing store failed.
    try {
      pref.sync();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }
  /**
   * Returns a CSVImportAttributes object by loading values from the Preferences
   * {@code pref}.
   * If a key cannot be found in {@code pref} a default value will be set for that key.
   */
  public static CSVImportAttributes loadFromPreferences(Preferences pref) {
    // The constructor already fills defaults, and each put below overwrites them, so every key
    // ends up with a non-null value.
    CSVImportAttributes importAttributes = new CSVImportAttributes();
    importAttributes.put(NEW_DOCUMENT, pref.getBoolean(NEW_DOCUMENT, false));
    importAttributes.put(COLUMN_SEPARATOR, pref.get(COLUMN_SEPARATOR, COMMA));
    importAttributes.put(TEXT_ENCODING, pref.get(TEXT_ENCODING, LATIN_1));
    importAttributes.put(HAS_HEADER_ROW, (Boolean) pref.getBoolean(HAS_HEADER_ROW, true));
    importAttributes.put(ELEMENT_TITLE, (Integer) pref.getInt(ELEMENT_TITLE, UNUSED));
    importAttributes.put(ELEMENT_CLASS, (Integer) pref.getInt(ELEMENT_CLASS, UNUSED));
    importAttributes.put(CONNECTIONS, (Integer) pref.getInt(CONNECTIONS, UNUSED));
    importAttributes.put(CONNECTIONS_TYPE, pref.get(CONNECTIONS_TYPE, PREDECESSORS));
    importAttributes.put(CHILDREN, (Integer) pref.getInt(CHILDREN, UNUSED));
    importAttributes.put(INTERNAL_SEPARATOR, pref.get(INTERNAL_SEPARATOR, " "));
    // The stored row index is a column-style integer. ONE_BASIS (-2) is the default when the key
    // is absent.
    importAttributes.put(ROW_INDEX, (Integer) pref.getInt(ROW_INDEX, ONE_BASIS));
    importAttributes.put(ANNOTATION, (Integer) pref.getInt(ANNOTATION, UNUSED));
    return importAttributes;
  }
  
  /**
   * Always returns null, whatever the key.
   */
  public static String attributeValueToString(String key) {
    String string = null;
    return string;
  }
}
