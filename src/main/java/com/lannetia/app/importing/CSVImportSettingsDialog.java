package com.lannetia.app.importing;

import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLMagneticComboBox;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Modal dialog shown twice per import. With a null parser it asks for encoding, separator and
 * header options before the file is read; with a parser it maps columns to element attributes. The
 * result is read through getImportAttributes after the dialog closes.
 */
public class CSVImportSettingsDialog extends JDialog {

  /**
   * The spacing from the outside windows edges to any dialogs contents.
   */
  static public final int OUTSIDE_BORDER = 16;

  /**
   * The spacing between component rows in dialogs.
   */
  static public final int GAP = 8;
  
  /**
   * For {@link com.lannetia.app.FLMagneticComboBox}.
   */
  private static final int sComboMagnetRange = 20;
  
  // Pre-open-phase dialog elements
  private boolean mImportToNewDocument;
  private boolean mHasHeaderRow;
  private String mTextEncoding;
  private String mColumnSeparator;
  
  // Post-open-phase dialog elements
  private int mElementTitle;
  private int mElementClass;
  private int mConnections;
  private String mConnectionType;
  private int mChildren;
  private String mInternalSeparator;
  private int mRowIndex;
  private int mAnnotation;
  private JButton mOkButton;
  private JButton mCancelButton;
  private JButton mClearButton;
  
  private JComboBox<String> mTextEncodingComboBox;
  private JComboBox<String> mColumnSeparatorComboBox;
  private JComboBox<Object> mTitleColumnComboBox;
  private JComboBox<Object> mClassColumnComboBox;
  private JComboBox<Object> mConnColumnComboBox;
  private JComboBox<String> mConnTypeComboBox;
  private JComboBox<Object> mChildrenColumnComboBox;
  private JTextField mInternalSeparatorField;
  private JComboBox<Object> mRowIndexComboBox;
  private JComboBox<Object> mAnnotationColumnComboBox;

  private CSVImportAttributes importAttrs;
  private CSVImportAttributes savedAttrs;
  private FLDocumentController mController;
  private ResourceBundle bndl = FLRes.getInstance().getBundle();
  private HashMap<String, String> mEncodingsMap;
  private HashMap<String, String> mSeparatorMap;
  private HashMap<String, String> mConnectionTypeMap;

  /**
   * Constructor
   * @param controller document controller owning the dialog
   * @param parser csv parser that contains a reference to the file to parse,
   *               or null for the pre-open phase
   */
  public CSVImportSettingsDialog(FLDocumentController controller, CSVParser parser) {
    // Modal, so this constructor returns before the user interacts, but setVisible blocks until
    // the dialog is closed.
    super(controller.myWindow().getFrame(), true);
    mController = controller;
    // Starts from the last saved preferences, so fields this phase does not edit keep their saved
    // values when OK is pressed.
    savedAttrs = CSVImportAttributes.loadFromPreferences(FLApplication.myApp().getUserPreferenceNode());
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);

    // Create pre-open-phase or post-open-phase dialog according to whether
    // a parser was given
    JComponent dialogContents = null;
    
    // Which map gets built also records the phase. The OK handler tests mEncodingsMap for null to
    // decide which keys to write back.
    if (parser != null) {
      // Post-open-phase
      mConnectionTypeMap = new HashMap<String, String>();
      mConnectionTypeMap.put(CSVImportAttributes.PREDECESSORS, FLRes.r.get("fl.ui.csv.predecessors"));
      mConnectionTypeMap.put(CSVImportAttributes.SUCCESSORS, FLRes.r.get("fl.ui.csv.successors"));
      try {
        dialogContents = createPostOpenDialogContents(parser);
      } catch (Exception e) {
        // NOTE: The user cannot import any file if the CSVParser passed in has a problem and can not
        // get list of headers.
        // Close the dialog if there is an error.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        return;
      }
    } else {
      // Pre-open-phase
      mEncodingsMap = new HashMap<String, String>();
      mEncodingsMap.put(CSVImportAttributes.LATIN_1, FLRes.r.get("fl.ui.csv.iso88591"));
      mEncodingsMap.put(CSVImportAttributes.UTF_8, FLRes.r.get("fl.ui.csv.utf8"));
      mEncodingsMap.put(CSVImportAttributes.ASCII, FLRes.r.get("fl.ui.csv.ascii"));
      mSeparatorMap = new HashMap<String, String>();
      mSeparatorMap.put(CSVImportAttributes.COMMA, FLRes.r.get("fl.ui.csv.commas"));
      mSeparatorMap.put(CSVImportAttributes.TAB, FLRes.r.get("fl.ui.csv.tabs"));
      mSeparatorMap.put(CSVImportAttributes.SEMICOLON, FLRes.r.get("fl.ui.csv.semicolons"));
      dialogContents = createPreOpenDialogContents();
    }
    // Must run after the contents are built, because makeButtons creates mOkButton, which is then
    // set as the default button.
    add(dialogContents, BorderLayout.CENTER);
    // Add default behaviour in dialogs to ENTER and ESC
    getRootPane().setDefaultButton(mOkButton);
    AppRes.addCloseActionToDialog(this);
    // Window title
    setTitle(bndl.getString("fl.import.csv.file.settings"));
    pack(); // Size and position dialog
    UiUtils.centerWindow(this);
  }
  
  /**
   * Prepare the pre-open dialog for import.
   * Depending on the save settings the checkbox may have
   * initial selected state. 
   * Used when dialog is created prior to opening the inputFile.
   * @return component with content of pre-open dialog
   */
  private JComponent createPreOpenDialogContents() {
    Box c = new Box(BoxLayout.Y_AXIS);
    // Values of checkbox pre-opening phase taken from Preferences
    Boolean importToNewDocument = (Boolean) savedAttrs.get(CSVImportAttributes.NEW_DOCUMENT);
    // Null checks guard values loaded from preferences. The fallbacks repeat the
    // CSVImportAttributes defaults.
    mImportToNewDocument = (importToNewDocument != null) ? importToNewDocument : false;
    Boolean hasHeaderRow = (Boolean) savedAttrs.get(CSVImportAttributes.HAS_HEADER_ROW);
    mHasHeaderRow = (hasHeaderRow != null) ? hasHeaderRow : true;
    String textEncoding = (String) savedAttrs.get(CSVImportAttributes.TEXT_ENCODING);
    mTextEncoding = (textEncoding != null) ? textEncoding : CSVImportAttributes.LATIN_1;
    String columnSeparator = (String) savedAttrs.get(CSVImportAttributes.COLUMN_SEPARATOR);
    mColumnSeparator = (columnSeparator != null) ? columnSeparator : CSVImportAttributes.COMMA;
    
    // combo boxes: text encoding, column separator
    UiUtils.packIntoBox(c, makeTextEncodingComboBox());
    c.add(Box.createVerticalStrut(4));
    UiUtils.packIntoBox(c, makeColumnSeparatorComboBox());    
    c.add(Box.createVerticalStrut(4));
    // checkbox: import file into new document
    final JCheckBox checkBox1 = new JCheckBox(FLRes.r.get("fl.import.into.new.document"));
    checkBox1.addActionListener(event -> {
      mImportToNewDocument = ((JCheckBox) event.getSource()).isSelected();
    });

    checkBox1.setSelected(mImportToNewDocument);
    UiUtils.packIntoBox(c, checkBox1);
    c.add(Box.createVerticalStrut(4));

    // checkbox: import file has header row
    final JCheckBox checkBox2 = new JCheckBox(FLRes.r.get("fl.import.csv.has.header.row"));
    checkBox2.addActionListener(event -> {
      mHasHeaderRow = ((JCheckBox) event.getSource()).isSelected();
    });
    checkBox2.setSelected(mHasHeaderRow);
    UiUtils.packIntoBox(c, checkBox2);
    c.add(Box.createVerticalStrut(4));
    
    UiUtils.packIntoBox(c, makeButtons(false));
    return c;
  }

  /**
   * A dropdown list with the list of text encoding options that are
   * available for the CSV file input.
   * Depending on the save settings the dropdown menu selected item may be
   * different than the first item in the list.
   * List of Options: ISO-8859-1 (LATIN_1), utf8, ASCII
   * @return component containing the label and the dropdown menu
   */
  private JComponent makeTextEncodingComboBox() {
    Box c = new Box(BoxLayout.X_AXIS);
    c.add(new JLabel(FLRes.r.get("fl.import.csv.text.encoding") + " "));
    mTextEncodingComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
    mTextEncodingComboBox.addItem(mEncodingsMap.get(CSVImportAttributes.LATIN_1));
    mTextEncodingComboBox.addItem(mEncodingsMap.get(CSVImportAttributes.UTF_8));
    mTextEncodingComboBox.addItem(mEncodingsMap.get(CSVImportAttributes.ASCII));
    // Fill text encoding combo box with saved preference
    mTextEncodingComboBox.setSelectedItem(mEncodingsMap.get(mTextEncoding));

    mTextEncodingComboBox.addActionListener(event -> {
      JComboBox<String> cb1 = (JComboBox<String>) event.getSource();
      // Converts the localized label back to its attribute key. The lookup relies on the labels in
      // the map being distinct.
      mTextEncoding = (String) getKeyFromValue(mEncodingsMap, (String) cb1.getSelectedItem());
      cb1.setPopupVisible(false);
    });
    c.add(mTextEncodingComboBox);
    return c;
  }
  
  /**
   * A dropdown list with the list of column separator options that are
   * available for the CSV file input.
   * Depending on the save settings the dropdown menu selected item may be
   * different than the first item in the list.
   * List of options: commas, tabs, semicolons
   * @return component containing the label and the dropdown menu
   */
  private JComponent makeColumnSeparatorComboBox() {
    Box c = new Box(BoxLayout.X_AXIS);
    c.add(new JLabel(FLRes.r.get("fl.import.csv.column.separator") + " "));
    mColumnSeparatorComboBox = new FLMagneticComboBox(sComboMagnetRange, mController.document());
    mColumnSeparatorComboBox.addItem(mSeparatorMap.get(CSVImportAttributes.COMMA));
    mColumnSeparatorComboBox.addItem(mSeparatorMap.get(CSVImportAttributes.TAB));
    mColumnSeparatorComboBox.addItem(mSeparatorMap.get(CSVImportAttributes.SEMICOLON));
    // Fill column separator combo box with saved preference
    mColumnSeparatorComboBox.setSelectedItem(mSeparatorMap.get(mColumnSeparator));

    mColumnSeparatorComboBox.addActionListener(event -> {
      JComboBox<String> cb1 = (JComboBox<String>) event.getSource();
      mColumnSeparator = (String) getKeyFromValue(mSeparatorMap, (String) cb1.getSelectedItem());
      cb1.setPopupVisible(false);
    });

    c.add(mColumnSeparatorComboBox);
    return c;
  }
  
  /**
   * Prepare the post-open dialog for import.
   * Depending on the save settings the dropdown menus may have
   * an initial selection.
   * Used when dialog is created after opening the input file.
   * @param parser parser of the CSV to be imported
   * 
   * @return component with content of post-open dialog
   * @throws IOException if the CSV file has no columns
   */
  private JComponent createPostOpenDialogContents(CSVParser parser) throws IOException {
    Box c = new Box(BoxLayout.Y_AXIS);

    // Default values for labels in dropdown menus. Further column labels are
    // added in the following block of code.
    ArrayList<Object> columnTitles = new ArrayList<Object>();
    columnTitles.add(FLRes.r.get("fl.ui.csv.unused"));
    ArrayList<Object> indexedTitles = new ArrayList<Object>();
    indexedTitles.add(FLRes.r.get("fl.ui.csv.one.basis"));
    indexedTitles.add(FLRes.r.get("fl.ui.csv.zero.basis"));
    // Default values for types of connections.
    final String[] connectionTypes = {mConnectionTypeMap.get(CSVImportAttributes.PREDECESSORS),
        mConnectionTypeMap.get(CSVImportAttributes.SUCCESSORS)  };
    // Stays -1 only if neither branch runs. Both branches below set it before the saved indices
    // are checked against it.
    int numColumns = -1;

    // Fill "first row is header" with saved preference
    if ((Boolean) savedAttrs.get(CSVImportAttributes.HAS_HEADER_ROW)) {
      List<String> headers = parser.getHeaderNames();
      numColumns = headers.size();
      columnTitles.ensureCapacity(numColumns + 1);
      for (String h : headers) {
        // Make duplicate header names distinguishable
        if (columnTitles.contains(h))
          h = h + " [Column " + (columnTitles.size() + 1) + "]";
        columnTitles.add(h);
        indexedTitles.add(h);
      }

    } else {
      // Reads the first record to count columns. This advances the iterator, so the caller must
      // not reuse this parser to read data from the start.
      Iterator<CSVRecord> records = parser.iterator();
      if (!records.hasNext())
        throw new IOException("CSV document has zero columns");
      numColumns = records.next().size();
      columnTitles.ensureCapacity(numColumns + 1);
      String colFormat = FLRes.r.get("fl.ui.csv.column.0");
      for (int i = 1; i <= numColumns; i++) {
        // Column labels are 1-based for display, e.g. {0} becomes 1, 2, 3. The stored indices stay
        // 0-based.
        String col = MessageFormat.format(colFormat, i);
        columnTitles.add(col);
        indexedTitles.add(col);
      }
    }
    
    // Set post-open phase dropdowns with saved values
    Integer temp = (Integer) savedAttrs.get(CSVImportAttributes.ELEMENT_TITLE);
    // Saved indices at or past the current column count fall back to UNUSED, so setSelectedIndex
    // below stays in range. Negative values are not rejected here.
    mElementTitle = ((temp != null) && (temp < numColumns)) ? temp : CSVImportAttributes.UNUSED;
    temp = (Integer) savedAttrs.get(CSVImportAttributes.ELEMENT_CLASS);
    mElementClass = ((temp != null) && (temp < numColumns)) ? temp : CSVImportAttributes.UNUSED;
    temp = (Integer) savedAttrs.get(CSVImportAttributes.CONNECTIONS);
    mConnections = ((temp != null) && (temp < numColumns)) ? temp : CSVImportAttributes.UNUSED;    
    String conTy = (String) savedAttrs.get(CSVImportAttributes.CONNECTIONS_TYPE);
    mConnectionType = (conTy != null) ? conTy : CSVImportAttributes.PREDECESSORS;
    temp = (Integer) savedAttrs.get(CSVImportAttributes.CHILDREN);    
    mChildren = ((temp != null) && (temp < numColumns)) ? temp : CSVImportAttributes.UNUSED;
    String internalSep = (String) savedAttrs.get(CSVImportAttributes.INTERNAL_SEPARATOR);
    // Falls back to an empty string here, not the " " default used by CSVImportAttributes.
    mInternalSeparator = (internalSep != null) ? internalSep : "";
    temp = (Integer) savedAttrs.get(CSVImportAttributes.ROW_INDEX);
    // Compared against numColumns like a column, but ONE_BASIS and ZERO_BASIS are negative, so
    // both always pass this check.
    mRowIndex = ((temp != null) && (temp < numColumns)) ? temp : CSVImportAttributes.UNUSED;
    temp = (Integer) savedAttrs.get(CSVImportAttributes.ANNOTATION);
    mAnnotation = ((temp != null) && (temp < numColumns)) ? temp : CSVImportAttributes.UNUSED;

    // Title
    Box temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(Box.createHorizontalGlue());
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.match.attrs.with.columns")));
    temp2.add(Box.createHorizontalGlue());
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(10));


    // combo box: element title column
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.element.title") + " "));
    mTitleColumnComboBox = new JComboBox<Object>(columnTitles.toArray());
    // Combo index = column + 1, because position 0 is the "unused" entry; UNUSED (-1) selects
    // index 0.
    mTitleColumnComboBox.setSelectedIndex(mElementTitle + 1);
    mTitleColumnComboBox.addActionListener(event -> {
      // Reverses the +1 offset: index 0 gives -1 (UNUSED), index 3 gives column 2.
      mElementTitle = ((JComboBox< ? >) event.getSource()).getSelectedIndex() - 1;
    });

    temp2.add(mTitleColumnComboBox);
    temp2.add(Box.createHorizontalGlue());  //make things line up nicer
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));
    // combo box: element class column
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.element.class") + " "));
    mClassColumnComboBox = new JComboBox<Object>(columnTitles.toArray());
    mClassColumnComboBox.setSelectedIndex(mElementClass + 1);
    mClassColumnComboBox.addActionListener(event -> {      
      mElementClass = ((JComboBox< ? >)event.getSource()).getSelectedIndex() - 1;
    });
    temp2.add(mClassColumnComboBox);
    temp2.add(Box.createHorizontalGlue());  //make things line up nicer
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));

    // combo box: connections column
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.connections") + " "));
    mConnColumnComboBox = new JComboBox<Object>(columnTitles.toArray());
    mConnColumnComboBox.setSelectedIndex(mConnections + 1);
    mConnColumnComboBox.addActionListener(event -> {
      mConnections = ((JComboBox< ? >) event.getSource()).getSelectedIndex() - 1;
    });
    temp2.add(mConnColumnComboBox);
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));
    // combo box: connections type, on the same row as the connections column
    mConnTypeComboBox = new JComboBox<String>(connectionTypes);
    // Index 1 is successors; every other stored value, including unknown ones, shows predecessors.
    mConnTypeComboBox.setSelectedIndex((mConnectionType.equals(CSVImportAttributes.SUCCESSORS) ? 1 : 0));
    mConnTypeComboBox.addActionListener(event -> {
      mConnectionType = (((JComboBox< ? >) event.getSource()).getSelectedIndex() == 1) ? CSVImportAttributes.SUCCESSORS
          : CSVImportAttributes.PREDECESSORS;
    });
    temp2.add(mConnTypeComboBox);
    temp2.add(Box.createHorizontalGlue());  //make things line up nicer
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));

    // combo box: children column
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.children") + " "));
    mChildrenColumnComboBox = new JComboBox<Object>(columnTitles.toArray());
    mChildrenColumnComboBox.setSelectedIndex(mChildren + 1);
    mChildrenColumnComboBox.addActionListener(event -> {
      mChildren = ((JComboBox< ? >) event.getSource()).getSelectedIndex() - 1;
    });
    temp2.add(mChildrenColumnComboBox);
    temp2.add(Box.createHorizontalGlue());
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));

    // text field: internal separator
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.internal.separator") + " "));
    mInternalSeparatorField = new JTextField(mInternalSeparator);
    // Every edit rewrites mInternalSeparator from the whole document, so the field and the value
    // cannot drift apart.
    mInternalSeparatorField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(final DocumentEvent event) {
        handleUpdate(event);
      }

      @Override
      public void removeUpdate(final DocumentEvent event) {
        handleUpdate(event);
      }

      @Override
      public void changedUpdate(final DocumentEvent event) {
        handleUpdate(event);
      }
      
      private void handleUpdate(final DocumentEvent event) {
        Document doc = event.getDocument();
        if (doc.getLength() == 0) {
          mInternalSeparator = "";
        } else {
          try {
            mInternalSeparator = doc.getText(0, doc.getLength());
          } catch (Exception e) {
            // Clears the separator if the text cannot be read.
            mInternalSeparator = "";
          }
        }
      }
    }); 

    mInternalSeparatorField.setColumns(10);
    temp2.add(mInternalSeparatorField);
    JLabel tip = new JLabel(" " + FLRes.r.get("fl.import.csv.default.is.space"));
    tip.setFont(getFont().deriveFont(Font.PLAIN, 10));
    temp2.add(tip);
    temp2.add(Box.createHorizontalGlue());  //make things line up nicer
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));

    // combo box: row index (zero vs. one basis)    
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.row.index") + " "));
    mRowIndexComboBox = new JComboBox<Object>(indexedTitles.toArray());    
    // The offset is 2 because the list starts with the one-basis and zero-basis entries: ONE_BASIS
    // (-2) selects 0, ZERO_BASIS (-1) selects 1, and column 0 selects 2.
    mRowIndexComboBox.setSelectedIndex(mRowIndex + 2);
    mRowIndexComboBox.addActionListener(event -> {
      // Index 0 gives -2 (ONE_BASIS), 1 gives -1 (ZERO_BASIS), 2 and up give a column index.
      mRowIndex = ((JComboBox< ? >) event.getSource()).getSelectedIndex() - 2;
    });
    temp2.add(mRowIndexComboBox);
    temp2.add(Box.createHorizontalGlue());  //make things line up nicer
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));

    // combo box: annotation column
    temp2 = new Box(BoxLayout.X_AXIS);
    temp2.add(new JLabel(FLRes.r.get("fl.import.csv.annotation") + " "));
    mAnnotationColumnComboBox = new JComboBox<Object>(columnTitles.toArray());
    mAnnotationColumnComboBox.setSelectedIndex(mAnnotation + 1);
    mAnnotationColumnComboBox.addActionListener(event -> {
      mAnnotation = ((JComboBox< ? >) event.getSource()).getSelectedIndex() - 1;
    });
    temp2.add(mAnnotationColumnComboBox);
    temp2.add(Box.createHorizontalGlue());  //make things line up nicer
    UiUtils.packIntoBox(c, temp2);
    c.add(Box.createVerticalStrut(4));
    
    UiUtils.packIntoBox(c, makeButtons(true));
    return c;
  }
  
  /**
   * Builds Cancel, the optional Clear, and OK. The OK button is stored in a field so the
   * constructor can make it the default button.
   */
  private JComponent makeButtons(boolean hasClearButton) {
    Box c = new Box(BoxLayout.X_AXIS);
    // ok button
    mOkButton = new JButton(AppRes.r.get("app.ok"));
    ActionListener OKActionListener = event -> {
      JButton button = (JButton) event.getSource();
      Window w = (Window) button.getRootPane().getParent();
      // The close event is queued, so the assignments below still run before the window closes.
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
      // These values are directed to import function via an instance of
      // CSVImportAttributes class
      importAttrs = savedAttrs;
      if (mEncodingsMap != null) {
        importAttrs.put(CSVImportAttributes.NEW_DOCUMENT, mImportToNewDocument);
        importAttrs.put(CSVImportAttributes.HAS_HEADER_ROW, mHasHeaderRow);
        importAttrs.put(CSVImportAttributes.TEXT_ENCODING, mTextEncoding);
        importAttrs.put(CSVImportAttributes.COLUMN_SEPARATOR, mColumnSeparator);
        } else {
        importAttrs.put(CSVImportAttributes.ELEMENT_TITLE, mElementTitle);
        importAttrs.put(CSVImportAttributes.ELEMENT_CLASS, mElementClass);
        importAttrs.put(CSVImportAttributes.CONNECTIONS, mConnections);
        importAttrs.put(CSVImportAttributes.CONNECTIONS_TYPE, mConnectionType);
        importAttrs.put(CSVImportAttributes.CHILDREN, mChildren);
        importAttrs.put(CSVImportAttributes.INTERNAL_SEPARATOR, mInternalSeparator);
        importAttrs.put(CSVImportAttributes.ROW_INDEX, mRowIndex);
        importAttrs.put(CSVImportAttributes.ANNOTATION, mAnnotation);
      }
    };
    mOkButton.addActionListener(OKActionListener);
    // Cancel button
    mCancelButton = new JButton(AppRes.r.get("app.cancel"));
    // Cancel never sets importAttrs, so getImportAttributes returns null after a cancel.
    ActionListener cancelActionListener = event -> {
      JButton button = (JButton) event.getSource();
      Window w = (Window) button.getRootPane().getParent();
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    };
    mCancelButton.addActionListener(cancelActionListener);
    
    // Clear entries button resets the post-open selections
    if (hasClearButton) {
      mClearButton = new JButton(FLRes.r.get("fl.import.csv.clear.entries"));
      ActionListener clearActionListener = event -> {
        // Index 0 means "unused" for the column combos, predecessors for the type combo, and
        // ONE_BASIS for the row index, so Clear returns each to its default except the separator,
        // which becomes empty rather than a space.
        mTitleColumnComboBox.setSelectedIndex(0);
        mClassColumnComboBox.setSelectedIndex(0);
        mConnColumnComboBox.setSelectedIndex(0);
        mConnTypeComboBox.setSelectedIndex(0);
        mChildrenColumnComboBox.setSelectedIndex(0);
        mInternalSeparatorField.setText("");
        mRowIndexComboBox.setSelectedIndex(0);
        mAnnotationColumnComboBox.setSelectedIndex(0);
      };
      mClearButton.addActionListener(clearActionListener);
    }
    
    c.add(mCancelButton);
    c.add(Box.createHorizontalGlue());
    if (hasClearButton) {
      c.add(mClearButton);
      c.add(Box.createHorizontalGlue());
    }
    c.add(mOkButton);
    BorderUtils.addEmptyBorder(c, GAP, 0, 0, 0);
    return c;
  }
  
  /**
   * Reverse lookup by linear scan. Returns null when no entry matches, and would throw on a null
   * map value.
   */
  private String getKeyFromValue(HashMap<String, String> hm, String value) {
    for (String o : hm.keySet()) {
      if (hm.get(o).equals(value))
        return o;
    }
    return null;
  }
  
  /**
   * Null until OK is pressed; it stays null after Cancel, window close, or a failed post-open
   * setup.
   */
  public CSVImportAttributes getImportAttributes() {
    return importAttrs;
  }
}
