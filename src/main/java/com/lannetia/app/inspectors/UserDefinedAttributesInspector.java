/*
 * Shows and edits user-defined attributes in an inspector panel. The panel is a three-column table
 * of name, value and type. It lists the attributes shared by the selected graph elements or, when
 * nothing is selected, the attributes of the graph itself. The table model fills itself through
 * one of two UserAttributes strategies, chosen by whether the selection is empty. Every edit, add,
 * delete and rename goes through the same strategy to the document. Attribute-change notifications
 * and selection changes both reach syncUADToSelection, which rebuilds the rows. The
 * ignoreNotifications flag keeps the inspector's own writes from triggering that rebuild while
 * they are under way. Each column has its own renderer and editor to handle boolean checkboxes,
 * numeric input filters and placeholders for values that differ across elements.
 */
package com.lannetia.app.inspectors;

import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.NumberTextFilter;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.graph.EID;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLRes;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;

/**
 * Inspector panel with a user-adjustable height. It adds itself to the pane in its constructor and
 * keeps its table in step with whichever document the pane's window currently shows.
 */
public class UserDefinedAttributesInspector extends InspectorPanel
{

    /**
     * Declared before the other static fields because stringType, the placeholders and the other
     * static fields below read it during class initialization, which runs in textual order.
     */
    private static Res bndl = FLRes.r;

    /**
     * Height last applied by setPanelHeight. It starts at 150 to match the constructor's preferred
     * size, and setPanelHeight uses it to work out how much to grow or shrink the bounds.
     */
    private int currentHeight;

    private JButton addRowButton;

    private JTable attributesTable;

    private JButton removeRowButton;

    /**
     * Set to true around each write the table model makes to the document. While it is set,
     * syncUADToSelection returns at once, so a change notification caused by that write cannot
     * rebuild the rows and undo the local change the model just made.
     */
    private boolean ignoreNotifications;

    private JLabel nothingSelectedLabel;

    private JPanel attributesTablePanel;

    private JLabel attributesSourceLabel;

    /**
     * The document that mUADReset is currently registered with. It is kept so the observer can be
     * removed from exactly that document when the window switches to another one.
     */
    private FLDocument mObservedDocument;

    /**
     * One observer instance is created and kept, so it can be removed and re-added by identity as
     * the window's document changes.
     */
    private NotificationObserver mUADReset;

    /**
     * When true, the model, renderers and editors print cell values, and any null values they
     * receive, to standard output.
     */
    private static boolean UDA_DEBUG = false;

    /**
     * Cached list-selection colours used by all three renderers for selected rows. The static
     * block below refreshes them.
     */
    private static Color selectedBackgroundColor = UIManager.getColor("List.selectionBackground");

    private static Color selectedForegroundColor = UIManager.getColor("List.selectionForeground");

    /**
     * Refreshes both cached selection colours whenever the look and feel changes, so renderers
     * painted afterwards use the new theme's colours. The listener is registered once, when the
     * class loads.
     */
    static
    {
        UIManager.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                if ("lookAndFeel".equals(e.getPropertyName()))
                {
                    selectedBackgroundColor = UIManager.getColor("List.selectionBackground");
                    selectedForegroundColor = UIManager.getColor("List.selectionForeground");
                }
            }
        });
    }

    /**
     * Document filters shared by every value editor. getTableCellEditorComponent installs one of
     * them on the value text field for Integer or Double cells, and removes any filter for String
     * cells.
     */
    private static NumberTextFilter integerFilter = new NumberTextFilter(false, false);

    private static NumberTextFilter doubleFilter = new NumberTextFilter(true, false);

    /**
     * Localized type labels. They also act as the identity of each type: the Type column shows
     * them, the type combo box returns them, and setValueAt compares against them with equals to
     * choose a conversion.
     */
    private static final String stringType = bndl.get("fl.inspector.type.string");

    private static final String integerType = bndl.get("fl.inspector.type.integer");

    private static final String realType = bndl.get("fl.inspector.type.real");

    private static final String booleanType = bndl.get("fl.inspector.type.boolean");

    private static final String mixedType = bndl.get("fl.inspector.type.mixed");

    private static PlaceholderValue stringMultipleValues = new PlaceholderValue(
            "fl.multiple.values", stringType, String.class);

    private static PlaceholderValue integerMultipleValues = new PlaceholderValue(
            "fl.multiple.values", integerType, Integer.class);

    private static PlaceholderValue realMultipleValues = new PlaceholderValue(
            "fl.multiple.values", realType, Double.class);

    private static PlaceholderValue booleanMultipleValues = new PlaceholderValue(
            "fl.multiple.values", booleanType, Boolean.class);

    /**
     * Placeholder for values of differing classes. It has no type name and no class, so
     * typeNameForEntry and classForEntry test for this instance by identity before anything else.
     */
    private static PlaceholderValue mixedMultipleValues = new PlaceholderValue("fl.multiple.values");

    /**
     * Row marker appended after the sorted names when some selected elements carry attribute names
     * that others lack. Its text appears in the Name column, and its other columns show
     * emptyStringEntry.
     */
    private static PlaceholderValue mixedNames = new PlaceholderValue("fl.mixed.names");

    public UserDefinedAttributesInspector(InspectorPane pane, int visibility)
    {
        super(bndl, "fl.inspector.userattrs");

        // When the application's isEditable check fails for this feature, the panel shows a
        // different label taken from the bundle.
        if (!FLApplication.myApp().isEditable(2))
            setPanelLabel(bndl.get("fl.inspector.userattrs.pro"));

        // Fields inherited from InspectorPanel. Every later use of mPane casts it to
        // InspectorSidebar in order to reach the window and its document.
        mPane = pane;
        mVisibility = visibility;

        setLayout(new BorderLayout());

        attributesSourceLabel = new JLabel(bndl.get("fl.inspector.selection.attributes"));
        BorderUtils.addEmptyBorder(attributesSourceLabel, 2);
        Box sourceBox = new Box(BoxLayout.X_AXIS);
        sourceBox.add(Box.createHorizontalGlue());
        sourceBox.add(attributesSourceLabel);
        sourceBox.add(Box.createHorizontalGlue());

        add(sourceBox, BorderLayout.NORTH);
        add(makeAttributeTableArea(), BorderLayout.CENTER);
        add(makeControlsArea(), BorderLayout.SOUTH);

        // Preferred height and currentHeight must start equal, because setPanelHeight computes its
        // bounds change from currentHeight.
        setPreferredSize(new Dimension(100, 150));
        currentHeight = 150;

        mPane.addInspectorPanel(this);
        // Records the document that mUADReset is about to be registered with, so the first
        // document switch can unregister from the right one.
        mObservedDocument = ((InspectorSidebar) mPane).getWindow().myDocument();

        // Rebuilds the table whenever the observed document posts an attribute-change
        // notification. The rebuild is skipped while ignoreNotifications is set.
        mUADReset = new NotificationObserver()
        {
            public void observeNotification(Notification note)
            {
                syncUADToSelection();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mUADReset,
                "USER_DEFINED_ATTRIBUTE_CHANGED",
                ((InspectorSidebar) mPane).getWindow().myDocument(), false);

        // When the window's selected document changes, mUADReset is moved from the old document to
        // the new one. The move is deferred with invokeLater so it runs on the event thread after
        // the current event finishes.
        NotificationObserver selectedDocumentChangedObserver = new NotificationObserver()
        {
            public void observeNotification(Notification note)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Unregisters from mObservedDocument rather than from the window's current
                        // document, because by now the window already returns the new one.
                        NotificationCenter.defaultCenter().removeObserver(
                                UserDefinedAttributesInspector.this.mUADReset,
                                "USER_DEFINED_ATTRIBUTE_CHANGED",
                                mObservedDocument);
                        // Updated before re-registering, so the next switch removes the observer
                        // from this document.
                        mObservedDocument = ((InspectorSidebar) mPane).getWindow().myDocument();
                        NotificationCenter.defaultCenter().addObserver(
                                UserDefinedAttributesInspector.this.mUADReset,
                                "USER_DEFINED_ATTRIBUTE_CHANGED",
                                ((InspectorSidebar) mPane).getWindow().myDocument(), false);
                    }
                });
            }
        };
        // This observer is registered on the window, not the document, so it survives document
        // switches and is added only once.
        NotificationCenter.defaultCenter().addObserver(selectedDocumentChangedObserver,
                "selectedDocumentChanged",
                ((InspectorSidebar) mPane).getWindow(), true);
    }

    public boolean hasPanelHeight()
    {
        return true;
    }

    /**
     * Heights under 100 are ignored. For example, with currentHeight 150 a request for 200 adds 50
     * to the current bounds height, stores 200, sets a 100×200 preferred size, and then calls the
     * inherited contentChanged.
     */
    public void setPanelHeight(int height)
    {
        if (height < 100)
            return;
        Rectangle myBounds = getBounds();
        setBounds(myBounds.x, myBounds.y, myBounds.width, myBounds.height + height - currentHeight);
        currentHeight = height;
        setPreferredSize(new Dimension(100, currentHeight));
        contentChanged();
    }

    public int getPanelHeight()
    {
        return currentHeight;
    }

    /**
     * Builds a CardLayout panel with two cards: "table", holding the scrollable attribute table,
     * and "message", holding the nothing-selected label. syncUADToSelection always switches to
     * "table".
     */
    JComponent makeAttributeTableArea()
    {
        attributesTablePanel = new JPanel(new CardLayout());

        // The anonymous JTable subclass shows a tooltip only when a cell's content is wider than
        // the cell. For example, text whose rendered width is 120 pixels in an 80-pixel cell gets
        // a tooltip; text that fits gets none.
        attributesTable = new JTable(new UDATableModel())
        {
            @Override
            public String getToolTipText(MouseEvent event)
            {
                Object value = null;
                int row = rowAtPoint(event.getPoint());
                int col = columnAtPoint(event.getPoint());
                // A point outside any row or column yields -1, so there is no tooltip for empty
                // space below the rows.
                if (row < 0 || col < 0)
                    return null;
                // Prepares the renderer with the cell's current value so its preferred width
                // reflects what would actually be painted.
                Component renderer = prepareRenderer(getCellRenderer(row, col), row, col);
                if (renderer.getPreferredSize().width > getCellRect(row, col, false).width)
                {
                    value = getValueAt(row, col);
                    // For the Value column this is a UDATableEntry, whose toString shows the
                    // underlying data or the placeholder text.
                    return value != null ? value.toString() : null;
                }
                return null;
            }
        };
        ListSelectionModel selectionModel = attributesTable.getSelectionModel();
        // Single selection, because the remove button and deleteRow act on exactly one selected
        // row.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int selectedRow = attributesTable.getSelectedRow();
                // The remove button is enabled only for a selected row whose name cell is
                // editable. That rules out the mixed-names row and any state in which the model
                // refuses all edits.
                removeRowButton.setEnabled(selectedRow != -1
                        && attributesTable.getModel().isCellEditable(selectedRow, 0));
            }
        });
        attributesTable.setShowHorizontalLines(true);
        attributesTable.setShowVerticalLines(true);
        attributesTable.setGridColor(UIManager.getColor("Table.gridColor"));

        // Get the column model so we can set cell editors and cell renderers
        // for each of the columns
        TableColumnModel colModel = attributesTable.getColumnModel();

        // Default column values from left to right:
        // {"Name", "Value", "Type"}

        // Install the custom cell editor/renderer for the "Name" column
        TableColumn col = colModel.getColumn(0);
        col.setCellRenderer(new NameColumnRenderer());
        // Editors are given the table so they can tell focus moving back into the table apart from
        // focus leaving it.
        col.setCellEditor(new NameColumnEditor(attributesTable));

        // Install the custom cell editor/renderer for the "Value" column
        col = colModel.getColumn(1);
        col.setCellRenderer(new ValueColumnRenderer());
        col.setCellEditor(new ValueColumnEditor(attributesTable));

        // Install the custom cell editor/renderer for the "Type" column
        col = colModel.getColumn(2);
        col.setCellRenderer(new TypeColumnRenderer());
        col.setCellEditor(new TypeColumnEditor());

        // Added first, so CardLayout shows the table card until something else is chosen.
        attributesTablePanel.add(new JScrollPane(attributesTable), "table");

        // Create a box to contain the empty message
        Box emptyBox = new Box(BoxLayout.X_AXIS);
        emptyBox.add(Box.createHorizontalGlue());
        nothingSelectedLabel = new JLabel(bndl.get("fl.nothing.selected"));
        nothingSelectedLabel.setForeground(Color.gray);
        emptyBox.add(nothingSelectedLabel);
        emptyBox.add(Box.createHorizontalGlue());

        attributesTablePanel.add(emptyBox, "message");

        // Sizes the Type column once, on the first ancestorMoved event, and then removes itself.
        // It measures the five type labels with the font metrics of nothingSelectedLabel's
        // graphics, not the table's.
        attributesTablePanel.addAncestorListener(new AncestorListener()
        {
            public void ancestorAdded(AncestorEvent arg0)
            {
            }

            public void ancestorMoved(AncestorEvent arg0)
            {
                // Size the "Type" column to fit all the type values
                // that can be displayed
                Graphics graphics = nothingSelectedLabel.getGraphics();
                FontMetrics metrics = graphics.getFontMetrics();
                double typeWidth = metrics.getStringBounds(stringType, graphics).getWidth();
                double w = metrics.getStringBounds(integerType, graphics).getWidth();
                if (w > typeWidth)
                    typeWidth = w;
                w = metrics.getStringBounds(realType, graphics).getWidth();
                if (w > typeWidth)
                    typeWidth = w;
                w = metrics.getStringBounds(booleanType, graphics).getWidth();
                if (w > typeWidth)
                    typeWidth = w;
                w = metrics.getStringBounds(mixedType, graphics).getWidth();
                if (w > typeWidth)
                    typeWidth = w;
                // The widest label's width is truncated to an int, and 4 is added. For example, a
                // widest label of 50.6 pixels gives a maximum column width of 54.
                attributesTable.getColumnModel().getColumn(2).setMaxWidth((int) typeWidth + 4);
                // Removing the listener here makes the sizing run only once, even though
                // ancestorMoved can fire many times.
                attributesTablePanel.removeAncestorListener(this);
            }

            public void ancestorRemoved(AncestorEvent arg0)
            {
            }
        });

        return attributesTablePanel;
    }

    /**
     * Builds a horizontal row with the add and remove buttons. Trailing glue keeps the buttons at
     * the left edge.
     */
    JComponent makeControlsArea()
    {
        Box controlsBox = new Box(BoxLayout.X_AXIS);

        // Add button area
        addRowButton = new InspectorButton(new ResAction(new ActionResource("fl.inspector.userattrs.plus",
                FLRes.r))
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog opens only if checkNotCrippled returns true.
                if (FLApplication.checkNotCrippled(2))
                    addRow();
            }
        });
        controlsBox.add(addRowButton);

        // Remove button area
        removeRowButton = new InspectorButton(new ResAction(new ActionResource(
                "fl.inspector.userattrs.minus", FLRes.r))
        {
            public void actionPerformed(ActionEvent e)
            {
                if (FLApplication.checkNotCrippled(2))
                {
                    int selectedRow = attributesTable.getSelectedRow();
                    // Nothing happens if no row is selected. The model's deleteRow also writes the
                    // removal to the document.
                    if (selectedRow != -1)
                    {
                        UDATableModel model = (UDATableModel) attributesTable.getModel();
                        model.deleteRow(selectedRow);
                    }
                }
            }
        });
        controlsBox.add(removeRowButton);

        controlsBox.add(Box.createHorizontalGlue());
        return controlsBox;
    }

    /**
     * Picks the placeholder that replaces two differing values. If both have the same class and
     * that class is one of the four supported ones, it returns the matching typed placeholder;
     * otherwise it returns mixedMultipleValues. For example, "a" and "b" give
     * stringMultipleValues, and 1 and 1.0 give mixedMultipleValues. Both arguments must be
     * non-null, because getClass is called on each.
     */
    private PlaceholderValue placeholderForValues(Object oldValue, Object newValue)
    {
        if (oldValue.getClass().equals(newValue.getClass()))
        {
            if (oldValue instanceof String)
                return stringMultipleValues;
            if (oldValue instanceof Integer)
                return integerMultipleValues;
            if (oldValue instanceof Double)
                return realMultipleValues;
            if (oldValue instanceof Boolean)
                return booleanMultipleValues;
        }
        return mixedMultipleValues;
    }

    /**
     * Inspector hook that rebuilds the table from the document's current selection.
     */
    public void selectionChanged()
    {
        syncUADToSelection();
    }

    /**
     * Rebuilds the whole table from the window's current document. It changes the heading to say
     * whether the rows are document or selection attributes, and disables the remove button
     * because the rebuild replaces every row the old selection pointed at. It returns at once
     * while ignoreNotifications is set.
     */
    private void syncUADToSelection()
    {
        if (ignoreNotifications)
            return;
        FLDocumentWindow docWindow = ((InspectorSidebar) mPane).getWindow();
        FLDocument doc = docWindow.myDocument();
        boolean selEmpty = doc.selection().isEmpty();
        ((CardLayout) attributesTablePanel.getLayout()).show(attributesTablePanel, "table");
        attributesSourceLabel.setText(bndl.get(selEmpty ? "fl.inspector.document.attributes"
                : "fl.inspector.selection.attributes"));
        removeRowButton.setEnabled(false);
        UDATableModel model = (UDATableModel) attributesTable.getModel();
        // The model itself chooses between document and selection attributes, based on the same
        // emptiness test used for the heading.
        model.setRowsFromSelection(doc);
    }

    /**
     * Opens the add-attribute dialog. The dialog is modal, so setVisible blocks until it closes.
     * The name is added only if one was confirmed; trimming and the duplicate check happen in
     * addRowWithName.
     */
    private void addRow()
    {
        FLDocumentWindow window = ((InspectorSidebar) mPane).getWindow();
        AddRowDialog addDialog = new AddRowDialog(window.getFrame());
        addDialog.setVisible(true);
        if (addDialog.shouldAdd())
        {
            UDATableModel model = (UDATableModel) attributesTable.getModel();
            model.addRowWithName(addDialog.getAttributeName(), addDialog.getAttributeDefaultValue());
        }
    }

    /**
     * Wraps a Value or Type cell's data so renderers and editors can tell a model entry apart from
     * a raw value. setValueAt ignores any incoming value that is itself a wrapper, so only raw
     * editor results are ever written.
     */
    private class UDATableEntry
    {
        private Object data;

        public UDATableEntry(Object value)
        {
            data = value;
        }

        public Object getData()
        {
            return data;
        }

        public String toString()
        {
            // Delegates to the data, so a placeholder shows its bundle text.
            return data.toString();
        }
    }

    /**
     * Stands in for a value, or for the list of hidden names, when the selection does not share
     * one. Its display text comes from the bundle.
     */
    private static class PlaceholderValue
    {
        private String value;

        private String typeName;

        private Class cls;

        public PlaceholderValue(String key)
        {
            value = bndl.get(key);
        }

        public PlaceholderValue(String key, String typeName, Class cls)
        {
            value = bndl.get(key);
            this.typeName = typeName;
            this.cls = cls;
        }

        @Override
        public String toString()
        {
            return value;
        }

        public Class getTypeClass()
        {
            return cls;
        }

        public String getTypeName()
        {
            // Without a type name, the display text is returned instead. This is why
            // typeNameForEntry checks for mixedMultipleValues before calling this method.
            return typeName != null ? typeName : value;
        }
    }

    /**
     * Interface implemented for an object which stores user-defined attributes
     * and is used to populate a user-defined attribute (UDA) table from decision
     * graph attributes and to set values on the decision graph when the table is
     * changed. These objects are typically used to provide UDA service on behalf
     * of a single decision graph element or set of decision graph elements.
     * 
     */
    private interface UserAttributes
    {

        /**
         * Fill the UDA table with entries from the given document. Typically, the
         * entries are computed from selected elements or graph attributes of the
         * document, depending on whether elements are selected.
         * 
         * @param doc
         *        the document to fill from
         */
        public void fill(FLDocument doc);

        /**
         * Set a UDA entry in the decision graph.
         * 
         * @param doc
         *        the document
         * @param name
         *        the name of the attribute to set
         * @param value
         *        the new value of the attribute
         */
        public void set(FLDocument doc, String name, Object value);

        /**
         * Rename a UDA entry in the decision graph.
         * 
         * @param doc
         *        the document
         * @param oldName
         *        the old name
         * @param newName
         *        the new name
         */
        public void rename(FLDocument doc, String oldName, String newName);
    }

    /**
     * Holds the rows shown in the table. A fill call replaces sortedAttributeNames,
     * attributeValues and hiddenNames all together. Each edit changes the local state first, then
     * fires the table event and writes to the document with ignoreNotifications set, so the edited
     * row stays where it is.
     */
    private class UDATableModel extends AbstractTableModel
    {

        /**
         * UserAttributes object which stores selection attributes
         */
        private SelectionAttributes selAttrs = new SelectionAttributes();

        /**
         * UserAttributes object which stores graph attributes
         */
        private DocumentAttributes docAttrs = new DocumentAttributes();

        /**
         * One element per row: decoded attribute names sorted by a collator. When hiddenNames is
         * not empty, mixedNames is the last element. Rows added by addRowWithName go to the top,
         * not to their sorted place, until the next fill.
         */
        private Vector<Object> sortedAttributeNames = new Vector<Object>();

        /**
         * Maps each decoded visible name to its value entry. The mixedNames row has no entry here.
         */
        private HashMap<String, UDATableEntry> attributeValues = new HashMap<String, UDATableEntry>();

        /**
         * Names present on only some selected elements. They get no rows, but isAttributeNameUsed
         * still treats them as taken.
         */
        private Vector<String> hiddenNames = new Vector<String>();

        private String[] columnNames;

        /**
         * Shared entry returned for the Value and Type cells of the mixed-names row. Both render
         * as blank.
         */
        private UDATableEntry emptyStringEntry = new UDATableEntry("");

        /**
         * UserAttributes object which stores selection attributes
         */
        private class SelectionAttributes implements UserAttributes
        {
            public SelectionAttributes()
            {
            }

            /**
             * Builds the selection rows in three passes. It counts how many usable elements carry
             * each user-defined key, splits the names into shared and partial, and then merges
             * each shared name's values across the elements. Only at the end does it replace the
             * model's three state fields.
             */
            public void fill(FLDocument doc)
            {
                Vector<String> names = new Vector<String>();
                HashMap<String, Object> values = new HashMap<String, Object>();
                HashMap<String, Integer> instanceCounts = new HashMap<String, Integer>();
                Vector<String> hiddenNames = new Vector<String>();
                HashSet<EID> eids = new HashSet<EID>();
                // Elements whose key no longer resolves are skipped, and the set drops duplicate
                // keys. As a result, an empty set after this loop produces no rows.
                for (EID eid : doc.selection())
                {
                    // Don't work with elements that may have been deleted
                    if (doc.elementForKey(eid) == null)
                        continue;
                    eids.add(eid);
                }
                // First determine the UDAs of all selection elements. At the end of this block,
                // the hashtable instanceCounts will contain, for each UDA name in the selection,
                // a count of how many times that name appears in the selection.
                Map<String, Object> elementAttrs;
                Integer count;
                String name;
                for (EID eid : eids)
                {
                    elementAttrs = doc.graph().attributes(doc.elementForKey(eid));
                    // Each element's map holds a key at most once, so a name's count never exceeds
                    // the number of elements in eids.
                    for (String key : elementAttrs.keySet())
                    {
                        // Only keys the operator family recognizes as user-defined are counted.
                        // Other graph attributes never appear in the table.
                        if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key))
                        {
                            count = (Integer) instanceCounts.get(key);
                            instanceCounts.put(key, count != null ? (Integer) (count + 1) : 1);
                        }
                    }
                }

                // Determine all names that are used by every selected element, and names where
                // only some selected elements use the names.
                //
                int selectionSize = eids.size();
                // The comparison is against eids.size(), not the raw selection size, so deleted
                // elements do not hide a name. For example, with three elements, a name on all
                // three becomes a row, and a name on two goes to hiddenNames.
                for (String encodedName : instanceCounts.keySet())
                {
                    name = DecisionGraphOperatorFamily
                            .decodeUserDefinedAttributeName(encodedName);
                    count = (Integer) instanceCounts.get(encodedName);
                    // count unboxes to int for this comparison.
                    if (count != selectionSize)
                    {
                        hiddenNames.add(name);
                    }
                    else
                    {
                        names.add(name);
                    }
                }
                // Determine the values of each of the named attributes. Show
                // the value if all values are the same, or show a placeholder
                // value for multiple values.
                //
                Object value;
                Object oldValue;
                Map<String, Object> elementAttrs2;
                // The first element supplies a name's value. Each later element either keeps it,
                // turns it into a typed placeholder on the first difference, or turns it into
                // mixedMultipleValues on a class mismatch. For example, "red", "red", "blue" ends
                // as stringMultipleValues, and a further Integer 3 ends as mixedMultipleValues.
                for (EID eid : eids)
                {
                    elementAttrs2 = doc.graph().attributes(doc.elementForKey(eid));
                    for (String n : names)
                    {
                        value = elementAttrs2.get(DecisionGraphOperatorFamily
                                .encodeUserDefinedAttributeName(n));
                        oldValue = values.get(n);
                        if (oldValue != null)
                        {
                            // If this is a multiple value placeholder, see if
                            // this new value has the same class. If not, switch
                            // to mixed multiple values placeholder.
                            if (oldValue instanceof PlaceholderValue)
                            {
                                Class typeClass = ((PlaceholderValue) oldValue).getTypeClass();
                                // Once the value is mixedMultipleValues its class is null, so it
                                // stays mixed for the remaining elements.
                                if (typeClass != null && !typeClass.equals(value.getClass()))
                                    values.put(n, mixedMultipleValues);
                            }
                            else
                            {
                                // If this is not a multiple value placeholder, see
                                // if the old value matches this value. If not,
                                // set a multiple value placeholder for this value.
                                if (!(oldValue instanceof PlaceholderValue) && !value.equals(oldValue))
                                    values.put(n, placeholderForValues(oldValue, value));
                            }
                        }
                        else
                        {
                            values.put(n, value);
                        }
                    }
                }
                Collator collator = Collator.getInstance();
                // PRIMARY strength ignores case and accent differences when ordering, so "apple",
                // "Banana" and "cherry" sort alphabetically whatever their case.
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(names, collator);
                sortedAttributeNames = new Vector<Object>();
                for (String n : names)
                    sortedAttributeNames.add(n);
                // Assigns the local list to the model's hiddenNames field and, only when that list
                // is not empty, adds the mixedNames row after the sorted names.
                if ((UDATableModel.this.hiddenNames = hiddenNames).size() > 0)
                    sortedAttributeNames.add(mixedNames);
                attributeValues = new HashMap<String, UDATableEntry>();
                for (String n : values.keySet())
                    attributeValues.put(n, new UDATableEntry(values.get(n)));
            }

            public void set(FLDocument doc, String name, Object value)
            {
                // Writes to the whole current selection, encoding the decoded display name back
                // into the stored key form.
                doc.setCollectionUserDefinedAttribute(doc.selection(), DecisionGraphOperatorFamily
                        .encodeUserDefinedAttributeName(name), value);
            }

            public void rename(FLDocument doc, String oldName, String newName)
            {
                // Both names are encoded so the rename applies to the stored keys of every
                // selected element.
                doc.renameCollectionUserDefinedAttribute(doc.selection(), DecisionGraphOperatorFamily
                        .encodeUserDefinedAttributeName(oldName), DecisionGraphOperatorFamily
                        .encodeUserDefinedAttributeName(newName));
            }
        }

        /**
         * UserAttributes object which stores graph attributes
         */
        private class DocumentAttributes implements UserAttributes
        {
            public DocumentAttributes()
            {
            }

            /**
             * Fills the rows from the graph's own attributes. There is a single source, so every
             * user-defined name gets a row with its exact value. hiddenNames is emptied, so no
             * mixed-names row appears.
             */
            public void fill(FLDocument doc)
            {
                Vector<String> names = new Vector<String>();
                HashMap<String, Object> values = new HashMap<String, Object>();
                Map<String, Object> attrs = doc.graph().attributes();
                for (String key : attrs.keySet())
                    if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key))
                    {
                        String name = DecisionGraphOperatorFamily
                                .decodeUserDefinedAttributeName(key);
                        names.add(name);
                        values.put(name, attrs.get(key));
                    }
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(names, collator);
                sortedAttributeNames = new Vector<Object>();
                for (String n : names)
                    sortedAttributeNames.add(n);
                hiddenNames = new Vector<String>();
                attributeValues = new HashMap<String, UDATableEntry>();
                for (String n : values.keySet())
                    attributeValues.put(n, new UDATableEntry(values.get(n)));
            }

            public void set(FLDocument doc, String name, Object value)
            {
                // Writes the encoded name to the graph itself rather than to any element.
                doc.setGraphUserDefinedAttribute(DecisionGraphOperatorFamily
                        .encodeUserDefinedAttributeName(name), value);
            }

            public void rename(FLDocument doc, String oldName, String newName)
            {
                doc.renameGraphUserDefinedAttribute(DecisionGraphOperatorFamily
                        .encodeUserDefinedAttributeName(oldName), DecisionGraphOperatorFamily
                        .encodeUserDefinedAttributeName(newName));
            }
        }

        /**
         * Only the header labels are set here. The row state starts empty until the first
         * setRowsFromSelection.
         */
        public UDATableModel()
        {
            columnNames = new String[3];
            columnNames[0] = bndl.get("fl.inspector.header.name");
            columnNames[1] = bndl.get("fl.inspector.header.value");
            columnNames[2] = bndl.get("fl.inspector.header.type");
        }

        /**
         * Set the rows of the inspector table from the given selection.
         */
        public void setRowsFromSelection(FLDocument doc)
        {
            ((doc.selection().isEmpty() ? docAttrs : selAttrs)).fill(doc);
            // Fires only after fill has replaced all row state, so the table re-reads every row
            // and column from the new data.
            fireTableDataChanged();
        }

        /**
         * Add a new row to the table with the given name and value.
         */
        public void addRowWithName(String name, Object value)
        {
            // Trims the name, so " weight " is stored as "weight", and a name that is blank after
            // trimming is ignored.
            name = name.trim();
            if (name.length() == 0)
                return;
            FLDocument doc = ((InspectorSidebar) mPane).getWindow().myDocument();
            // Duplicates are checked against both visible and hidden names. A clash shows a
            // warning and adds nothing.
            if (isAttributeNameUsed(name))
            {
                doc.myDocumentController().setWarning("fl.attribute.name.already.used");
                return;
            }
            // Uses the same emptiness test as setRowsFromSelection, so the write goes to whichever
            // source the rows came from.
            UserAttributes attrs = doc.selection().isEmpty() ? docAttrs : selAttrs;
            // Inserted at index 0, so the new attribute appears at the top regardless of sort
            // order.
            sortedAttributeNames.insertElementAt(name, 0);
            attributeValues.put(name, new UDATableEntry(value));
            // The flag covers both the table event and the document write, so notifications raised
            // by either are ignored. It is cleared again afterwards.
            ignoreNotifications = true;
            fireTableRowsInserted(0, 0);
            attrs.set(doc, name, value);
            ignoreNotifications = false;
        }

        /**
         * Delete the row at the given index.
         */
        public void deleteRow(int rowIndex)
        {
            // Refuses the mixed-names row, which is the last row whenever hiddenNames is not
            // empty.
            if (hiddenNames.size() > 0 && rowIndex >= sortedAttributeNames.size() - 1)
                return;
            FLDocument doc = ((InspectorSidebar) mPane).getWindow().myDocument();
            Object obj = sortedAttributeNames.elementAt(rowIndex);
            if (obj == null)
                return;
            // Every row other than the mixed-names row holds a String name, so the cast below
            // holds once that row is excluded.
            assert obj instanceof String;
            String name = (String) obj;
            UserAttributes attrs = doc.selection().isEmpty() ? docAttrs : selAttrs;
            sortedAttributeNames.removeElementAt(rowIndex);
            attributeValues.remove(name);
            ignoreNotifications = true;
            fireTableRowsDeleted(rowIndex, rowIndex);
            // The document is asked to set the attribute to null after the row has already been
            // removed locally.
            attrs.set(doc, name, null);
            ignoreNotifications = false;
        }

        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            return sortedAttributeNames.size();
        }

        /**
         * Column 0 returns the raw row object (a name or mixedNames). Column 1 returns the
         * UDATableEntry. Column 2 returns the localized type label. The mixed-names row returns
         * emptyStringEntry for columns 1 and 2.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object obj;
            assert columnIndex < 3;
            // This check comes first because the mixed-names row has no entry in attributeValues
            // to look up.
            if (columnIndex != 0 && hiddenNames.size() > 0 && rowIndex == sortedAttributeNames.size() - 1)
            {
                if (UDA_DEBUG)
                    System.out.println("[" + rowIndex + "," + columnIndex + "] = {emptyStringEntry}");
                return emptyStringEntry;
            }
            obj = sortedAttributeNames.elementAt(rowIndex);
            switch (columnIndex)
            {
            case 0:
                if (UDA_DEBUG)
                    System.out.println("[" + rowIndex + "," + columnIndex + "] = " + obj);
                return obj;
            case 1:
                if (UDA_DEBUG)
                    System.out.println("[" + rowIndex + "," + columnIndex + "] = "
                            + String.valueOf(attributeValues.get(obj.toString())));
                return attributeValues.get(obj.toString());
            case 2:
                if (UDA_DEBUG)
                    System.out.println("[" + rowIndex + "," + columnIndex + "] = "
                            + typeNameForEntry(attributeValues.get(obj.toString())));
                return typeNameForEntry(attributeValues.get(obj.toString()));
            }
            if (UDA_DEBUG)
                System.out.println("[" + rowIndex + "," + columnIndex + "] = {???}");
            return "";
        }

        public String getColumnName(int columnIndex)
        {
            return columnNames[columnIndex];
        }

        /**
         * Nothing is editable when the application's isEditable check fails, and the mixed-names
         * row is never editable. Names and types are editable on every other row. A value is
         * editable unless its type is mixedType. For example, a row holding stringMultipleValues
         * reports stringType, so its value can be edited and starts out empty.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            if (!FLApplication.myApp().isEditable(2))
                return false;
            if (hiddenNames.size() != 0 && rowIndex == sortedAttributeNames.size() - 1)
                return false;
            return columnIndex != 1 ? true
                    : !typeNameForEntry(
                            (attributeValues.get(sortedAttributeNames.elementAt(rowIndex).toString())))
                            .equals(mixedType);
        }

        /**
         * Gives the value editor the class to edit with. For a typed placeholder this is the
         * placeholder's class, and for mixedMultipleValues it is PlaceholderValue.class.
         */
        public Class getTypeOfRow(int rowIndex)
        {
            Object obj = sortedAttributeNames.elementAt(rowIndex);
            return classForEntry(attributeValues.get(obj.toString()));
        }

        /**
         * True for any placeholder, typed or mixed. The value editor uses this to treat a
         * multi-valued boolean row differently from a single checkbox.
         */
        public boolean isMultipleType(int rowIndex)
        {
            Object obj = sortedAttributeNames.elementAt(rowIndex);
            return attributeValues.get(obj.toString()).getData() instanceof PlaceholderValue;
        }

        /**
         * mixedMultipleValues must be matched by identity first, because its getTypeName would
         * return its display text rather than mixedType. After that, raw values map to their
         * labels, and any remaining typed placeholder supplies its own type name.
         */
        private String typeNameForEntry(UDATableEntry value)
        {
            Object dataValue = value.getData();
            if (dataValue == mixedMultipleValues)
                return mixedType;
            if (dataValue instanceof String)
                return stringType;
            if (dataValue instanceof Integer)
                return integerType;
            if (dataValue instanceof Double)
                return realType;
            if (dataValue instanceof Boolean)
                return booleanType;
            return ((PlaceholderValue) dataValue).getTypeName();
        }

        /**
         * Same order as typeNameForEntry. mixedMultipleValues maps to PlaceholderValue.class, and
         * its own null class is never returned.
         */
        private Class classForEntry(UDATableEntry value)
        {
            Object dataValue = value.getData();
            if (dataValue == mixedMultipleValues)
                return PlaceholderValue.class;
            if (dataValue instanceof String)
                return String.class;
            if (dataValue instanceof Integer)
                return Integer.class;
            if (dataValue instanceof Double)
                return Double.class;
            if (dataValue instanceof Boolean)
                return Boolean.class;
            return ((PlaceholderValue) dataValue).getTypeClass();
        }

        /**
         * Uses exact, case-sensitive equals, so "Size" and "size" count as different names even
         * though the collator sorts them side by side. The mixedNames row is skipped by the
         * instanceof test.
         */
        private boolean isAttributeNameUsed(String name)
        {
            for (Object n : sortedAttributeNames)
            {
                if ((n instanceof String) && n.equals(name))
                {
                    return true;
                }
            }
            for (String str : hiddenNames)
            {
                if (str.equals(name))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Dispatches on the column: 2 changes the type, 1 changes the value, 0 renames. Each
         * branch updates the local entry or name first, fires the cell event, and then writes
         * through the strategy for the current selection state, with ignoreNotifications set.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            if (aValue instanceof UDATableEntry)
            {
                return;
            }
            FLDocument document = ((InspectorSidebar) mPane).getWindow().myDocument();
            UserAttributes attrs = document.selection().isEmpty() ? docAttrs : selAttrs;
            if (columnIndex == 2)
            {
                Object obj = sortedAttributeNames.elementAt(rowIndex);
                // Non-String rows are the mixed-names row, so edits aimed at it are dropped.
                if (!(obj instanceof String))
                    return;
                String attrName = (String) obj;
                Object oldDataValue = attributeValues.get(attrName).getData();
                Object dataValue = null;
                // A placeholder has no single value to convert, so choosing a new type resets
                // every selected element to that type's default: "", 0, 0.0 or false. Choosing the
                // type the placeholder already reports, including mixedType for a mixed row,
                // changes nothing.
                if (oldDataValue instanceof PlaceholderValue)
                {
                    if (aValue.equals(typeNameForEntry(attributeValues.get(attrName))))
                        return;
                    if (aValue.equals(stringType))
                        dataValue = "";
                    else if (aValue.equals(integerType))
                        dataValue = new Integer(0);
                    else if (aValue.equals(realType))
                        dataValue = new Double(0.0);
                    else if (aValue.equals(booleanType))
                        dataValue = Boolean.FALSE;
                    else
                        return;
                }
                else
                {
                    // Convert the existing value to the new type, presuming the conversion makes sense
                    if (aValue.equals(stringType))
                    {
                        if (oldDataValue instanceof String)
                            return;
                        // Any value converts to a string through toString, so Double 2.5 becomes
                        // "2.5".
                        dataValue = oldDataValue.toString();
                    }
                    else if (aValue.equals(integerType))
                    {
                        try
                        {
                            if (oldDataValue instanceof Integer)
                                return;
                            // Text is parsed, booleans map to 1 or 0, and other numbers are
                            // truncated. So "42" becomes 42, true becomes 1, and 3.7 becomes 3.
                            // Text that does not parse, such as "abc", falls back to 0.
                            if (oldDataValue instanceof String)
                                dataValue = Integer.parseInt((String) oldDataValue);
                            else if (oldDataValue instanceof Boolean)
                                dataValue = ((Boolean) oldDataValue).booleanValue() ? new Integer(1)
                                        : new Integer(0);
                            else
                                dataValue = ((Number) oldDataValue).intValue();
                        }
                        catch (Exception e)
                        {
                            dataValue = new Integer(0);
                        }
                    }
                    else if (aValue.equals(realType))
                    {
                        if (oldDataValue instanceof Double)
                            return;
                        try
                        {
                            // Text is parsed, and booleans map to 1.0 or 0.0. So "2.5" becomes
                            // 2.5, false becomes 0.0, and Integer 4 becomes 4.0. Unparseable text
                            // falls back to 0.0.
                            if (oldDataValue instanceof String)
                                dataValue = Double.parseDouble((String) oldDataValue);
                            else if (oldDataValue instanceof Boolean)
                                dataValue = ((Boolean) oldDataValue).booleanValue() ? new Double(1.0)
                                        : new Double(0.0);
                            else
                                dataValue = ((Number) oldDataValue).doubleValue();
                        }
                        catch (Exception e)
                        {
                            dataValue = new Double(0.0);
                        }
                    }
                    else if (aValue.equals(booleanType))
                    {
                        if (oldDataValue instanceof Boolean)
                            return;
                        if (oldDataValue instanceof Number)
                        {
                            // Numbers are truncated to int before the test, so 0.5 becomes false
                            // and 2.0 becomes true.
                            dataValue = new Boolean(((Number) oldDataValue).intValue() != 0);
                        }
                        else
                        {
                            // Text equal to "true", ignoring case, is true. Other text is parsed
                            // as a number: "2" gives true, "0" gives false, and "yes" fails to
                            // parse and gives false.
                            boolean isTrue = Boolean.parseBoolean((String) oldDataValue);
                            if (isTrue)
                            {
                                dataValue = Boolean.TRUE;
                            }
                            else
                            {
                                try
                                {
                                    double d = Double.parseDouble((String) oldDataValue);
                                    dataValue = new Boolean(d != 0);
                                }
                                catch (Exception e)
                                {
                                    dataValue = Boolean.FALSE;
                                }
                            }
                        }
                    }
                }
                // The entry is replaced even when the value is unchanged. The same-type cases
                // return earlier, so this line is reached only for an actual type change.
                attributeValues.put(attrName, new UDATableEntry(dataValue));
                ignoreNotifications = true;
                fireTableCellUpdated(rowIndex, columnIndex);
                attrs.set(document, attrName, dataValue);
                ignoreNotifications = false;
            }
            else if (columnIndex == 1)
            {
                Object obj = sortedAttributeNames.elementAt(rowIndex);
                if (!(obj instanceof String))
                    return;
                String attrName = (String) obj;
                Object oldDataValue = attributeValues.get(attrName).getData();
                // A placeholder is always overwritten, even by a value equal to one of the old
                // ones, so every selected element ends up with the same value. An unchanged single
                // value, such as editing "red" to "red", writes nothing.
                if (oldDataValue instanceof PlaceholderValue || !oldDataValue.equals(aValue))
                {
                    Object dataValue = aValue;
                    attributeValues.put(attrName, new UDATableEntry(dataValue));
                    ignoreNotifications = true;
                    fireTableCellUpdated(rowIndex, columnIndex);
                    attrs.set(document, attrName, dataValue);
                    ignoreNotifications = false;
                }
            }
            else if (columnIndex == 0)
            {
                Object obj = sortedAttributeNames.elementAt(rowIndex);
                if (!(obj instanceof String))
                    return;
                // The editor returns raw text, so the new name is trimmed here. A blank name or
                // the same name is ignored.
                String newName = ((String) aValue).trim();
                String oldName = (String) obj;
                if (newName.length() == 0 || oldName.equals(newName))
                    return;
                if (isAttributeNameUsed(newName))
                {
                    document.myDocumentController().setWarning("fl.attribute.name.already.used");
                    return;
                }
                // The entry moves to the new key and the name is replaced at the same index, so
                // the row stays in place rather than being re-sorted.
                UDATableEntry data = attributeValues.get(oldName);
                attributeValues.remove(oldName);
                attributeValues.put(newName, data);
                sortedAttributeNames.setElementAt(newName, rowIndex);
                ignoreNotifications = true;
                fireTableCellUpdated(rowIndex, columnIndex);
                attrs.rename(document, oldName, newName);
                ignoreNotifications = false;
            }
        }
    }

    /**
     * Renders the Name column. The mixed-names placeholder is shown in italics, and selection
     * colours come from the cached static fields.
     */
    private class NameColumnRenderer extends DefaultTableCellRenderer
    {
        private Font normalFont;

        private Font italicFont;

        public NameColumnRenderer()
        {
            setOpaque(true);
            // The normal and italic fonts are taken once, from the label's font at construction.
            normalFont = getFont();
            italicFont = normalFont.deriveFont(Font.ITALIC);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (UDA_DEBUG)
            {
                if (value == null)
                    System.out.println("Null value in Name render [" + row + "," + column + "]");
            }
            setText(value != null ? value.toString() : "");
            if (value instanceof PlaceholderValue)
            {
                setFont(italicFont);
            }
            else
            {
                setFont(normalFont);
            }
            if (isSelected)
            {
                setBackground(selectedBackgroundColor);
                setForeground(selectedForegroundColor);
            }
            else
            {
                setBackground(UIManager.getColor("Table.background"));
                setForeground(UIManager.getColor("Table.foreground"));
            }
            return this;
        }
    }

    /**
     * Text-field editor for names. It commits when focus is lost for good to anything other than
     * the table. Temporary focus loss, such as switching windows, leaves the edit open.
     */
    private class NameColumnEditor extends AbstractCellEditor implements TableCellEditor,
            FocusListener
    {
        private JTextField textField;

        private JTable table;

        public NameColumnEditor(JTable table)
        {
            this.table = table;
            textField = new JTextField();
            textField.addFocusListener(this);
            textField.setBorder(BorderFactory.createEmptyBorder());
        }

        public Object getCellEditorValue()
        {
            // Returns the untrimmed text. setValueAt trims it and rejects blank or duplicate
            // names.
            return textField.getText();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column)
        {
            if (UDA_DEBUG)
            {
                if (value == null)
                    System.out.println("Null value in Name edit [" + row + "," + column + "]");
            }
            textField.setText(value != null ? value.toString() : "");
            return textField;
        }

        public boolean isCellEditable(EventObject event)
        {
            // Any event starts editing, including a single click or a typed key.
            return true;
        }

        public void focusGained(FocusEvent event)
        {
        }

        public void focusLost(FocusEvent event)
        {
            if (event.isTemporary())
                return;
            if (event.getOppositeComponent() != table)
                fireEditingStopped();
        }
    }

    /**
     * Renders the Value column. A single Boolean shows as a centred checkbox, and any other value
     * shows as label text. A placeholder's text is italic. Selection colours are applied to
     * whichever component is returned.
     */
    private class ValueColumnRenderer extends DefaultTableCellRenderer
    {
        private JCheckBox checkBox;

        private Font normalFont;

        private Font italicFont;

        public ValueColumnRenderer()
        {
            setOpaque(true);

            checkBox = new JCheckBox();
            checkBox.setOpaque(true);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            normalFont = getFont();
            italicFont = normalFont.deriveFont(Font.ITALIC);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (UDA_DEBUG)
            {
                if (value == null)
                    System.out.println("Null value in Value render [" + row + "," + column + "]");
            }
            Component component = this;
            if (value instanceof UDATableEntry)
            {
                Object dataValue = ((UDATableEntry) value).getData();
                if (dataValue instanceof PlaceholderValue)
                {
                    // The entry's toString delegates to the placeholder, so the cell shows the
                    // multiple-values text.
                    setText(value.toString());
                    setFont(italicFont);
                }
                else if (dataValue instanceof Boolean)
                {
                    component = checkBox;
                    checkBox.setSelected(((Boolean) dataValue).booleanValue());
                }
                else
                {
                    setText(value.toString());
                    setFont(normalFont);
                }
            }
            else
            {
                // A value that is not a UDATableEntry, including null, is shown as plain text or
                // left blank.
                if (value != null)
                {
                    setText(value.toString());
                    setFont(normalFont);
                }
                else
                {
                    setText("");
                    setFont(normalFont);
                }
            }
            if (isSelected)
            {
                component.setBackground(selectedBackgroundColor);
                component.setForeground(selectedForegroundColor);
            }
            else
            {
                component.setBackground(UIManager.getColor("Table.background"));
                component.setForeground(UIManager.getColor("Table.foreground"));
            }
            return component;
        }
    }

    /**
     * One editor for every value type. getTableCellEditorComponent chooses the checkbox or the
     * text field and records editClass, which getCellEditorValue uses to turn the input back into
     * an Integer, Double, Boolean or String. lastValidValue is captured when focus is gained and
     * used as a fallback for text that does not parse.
     */
    private class ValueColumnEditor extends AbstractCellEditor implements TableCellEditor,
            FocusListener
    {
        private JTextField textField;

        private JCheckBox checkBox;

        private JTable table;

        private Class editClass;

        private String lastValidValue;

        public ValueColumnEditor(JTable table)
        {
            this.table = table;
            textField = new JTextField();
            textField.addFocusListener(this);
            textField.setBorder(BorderFactory.createEmptyBorder());
            checkBox = new JCheckBox();
            checkBox.addFocusListener(this);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * Parses the text according to editClass. If parsing fails, it restores the text captured
         * when focus was gained. For example, with editClass Integer, "12" returns 12. An empty
         * field returns the earlier "7" as 7. If the earlier text does not parse either, the field
         * is set to "0" and 0 is returned.
         */
        public Object getCellEditorValue()
        {
            if (editClass.equals(Boolean.class))
                return checkBox.isSelected();
            String text = textField.getText();
            try
            {
                if (editClass.equals(Integer.class))
                    return Integer.parseInt(text);
                if (editClass.equals(Double.class))
                    return Double.parseDouble(text);
                return text;
            }
            catch (NumberFormatException e)
            {
                // The text is not a valid number; fall back to the last valid
                // value, or to 0 if that cannot be parsed either.
                try
                {
                    textField.setText(lastValidValue);
                    if (editClass.equals(Integer.class))
                        return Integer.parseInt(lastValidValue);
                    if (editClass.equals(Double.class))
                        return Double.parseDouble(lastValidValue);
                    return text;
                }
                catch (NumberFormatException nfe)
                {
                    textField.setText("0");
                    if (editClass.equals(Integer.class))
                        return 0;
                    else if (editClass.equals(Double.class))
                        return 0.0;
                    return text;
                }
            }
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column)
        {
            if (UDA_DEBUG)
            {
                if (value == null)
                    System.out.println("Null value in Value edit [" + row + "," + column + "]");
            }
            Component component = null;
            // A null value is treated as an empty string and edited as text.
            Object dataValue = value != null ? ((UDATableEntry) value).getData() : "";
            if (dataValue instanceof String)
            {
                // The same text field is reused for every cell, so each branch sets the filter
                // again. String cells remove any filter left over from an earlier numeric cell.
                textField.setText((String) dataValue);
                ((AbstractDocument) textField.getDocument()).setDocumentFilter(null);
                component = textField;
                editClass = String.class;
            }
            else if (dataValue instanceof Integer)
            {
                textField.setText(dataValue.toString());
                ((AbstractDocument) textField.getDocument()).setDocumentFilter(integerFilter);
                component = textField;
                editClass = Integer.class;
            }
            else if (dataValue instanceof Double)
            {
                textField.setText(dataValue.toString());
                ((AbstractDocument) textField.getDocument()).setDocumentFilter(doubleFilter);
                component = textField;
                editClass = Double.class;
            }
            else if (dataValue instanceof Boolean)
            {
                checkBox.setSelected(((Boolean) dataValue).booleanValue());
                component = checkBox;
                editClass = Boolean.class;
            }
            else
            {
                // Must be multiple values; use placeholder
                Class klass = ((UDATableModel) table.getModel()).getTypeOfRow(row);
                // A typed placeholder starts with an empty field that has that type's filter. A
                // boolean placeholder starts checked. Committing then writes one value to every
                // selected element; for example, typing 5 into a multi-valued integer row sets all
                // of them to 5.
                if (klass.equals(Integer.class))
                {
                    textField.setText("");
                    ((AbstractDocument) textField.getDocument()).setDocumentFilter(integerFilter);
                    component = textField;
                    editClass = Integer.class;
                }
                else if (klass.equals(Double.class))
                {
                    textField.setText("");
                    ((AbstractDocument) textField.getDocument()).setDocumentFilter(doubleFilter);
                    component = textField;
                    editClass = Double.class;
                }
                else if (klass.equals(Boolean.class))
                {
                    checkBox.setSelected(true);
                    component = checkBox;
                    editClass = Boolean.class;
                }
                else
                {
                    // Must be multiple string values
                    assert klass.equals(String.class);
                    textField.setText("");
                    ((AbstractDocument) textField.getDocument()).setDocumentFilter(null);
                    component = textField;
                    editClass = String.class;
                }
            }
            return component;
        }

        /**
         * For a single Boolean, a mouse press starts editing only when it lands on the checkbox's
         * minimum width centred in the cell. For example, a cell at x=100 with width 80 and a
         * checkbox 20 wide accepts clicks from 130 to 150. Any other event or cell starts editing.
         */
        public boolean isCellEditable(EventObject anEvent)
        {
            if (anEvent instanceof MouseEvent)
            {
                Point point = ((MouseEvent) anEvent).getPoint();
                int row = table.rowAtPoint(point);
                if (((UDATableModel) table.getModel()).getTypeOfRow(row).equals(Boolean.class)
                        && !((UDATableModel) table.getModel()).isMultipleType(row))
                {
                    int col = table.columnAtPoint(point);
                    Rectangle bounds = table.getCellRect(row, col, false);
                    Dimension size = checkBox.getMinimumSize();
                    int checkBoxLeft = bounds.x
                            + ((bounds.width - size.width) / 2);
                    return (point.x >= checkBoxLeft && point.x <= checkBoxLeft + size.width);
                }
            }
            return true;
        }

        public void focusGained(FocusEvent event)
        {
            // Records the text field's current text, even when it is the checkbox that gains
            // focus.
            lastValidValue = textField.getText();
        }

        public void focusLost(FocusEvent event)
        {
            // Same commit rule as the name editor: only permanent focus loss to something other
            // than the table stops editing.
            if (event.isTemporary())
                return;
            if (event.getOppositeComponent() != table)
                fireEditingStopped();
        }
    }

    /**
     * Renders the Type column as an opaque label. A placeholder shows its type name. The mixed
     * type label is shown in italics.
     */
    private class TypeColumnRenderer extends JLabel implements TableCellRenderer
    {
        private Font normalFont;

        private Font italicFont;

        public TypeColumnRenderer()
        {
            setOpaque(true);
            normalFont = getFont();
            italicFont = normalFont.deriveFont(Font.ITALIC);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            String text;
            if (UDA_DEBUG)
            {
                if (value == null)
                    System.out.println("Null value in Type render [" + row + "," + column + "]");
            }
            if (value instanceof PlaceholderValue)
                text = ((PlaceholderValue) value).getTypeName();
            else
                text = value != null ? value.toString() : "";
            setText(text);
            if (text.equals(mixedType))
                setFont(italicFont);
            else
                setFont(normalFont);
            if (isSelected)
            {
                setBackground(selectedBackgroundColor);
                setForeground(selectedForegroundColor);
            }
            else
            {
                setBackground(UIManager.getColor("Table.background"));
                setForeground(UIManager.getColor("Table.foreground"));
            }
            return this;
        }
    }

    /**
     * Combo-box editor for the Type column. The mixed type appears as an extra first item only
     * while a mixed row is being edited. Closing the popup, whether by choosing an item or by
     * cancelling, stops editing at once.
     */
    private class TypeColumnEditor extends AbstractCellEditor implements TableCellEditor
    {
        private JComboBox comboBox;

        public TypeColumnEditor()
        {
            // Item order must match the indices set in getTableCellEditorComponent: 0 string, 1
            // integer, 2 real, 3 boolean.
            comboBox = new JComboBox(new Object[] { stringType, integerType, realType, booleanType });
            comboBox.addPopupMenuListener(new PopupMenuListener()
            {
                public void popupMenuCanceled(PopupMenuEvent arg0)
                {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
                {
                    // This fires for both a choice and a cancel, so cancelling commits the item
                    // that is already selected. When that item is the current type, setValueAt
                    // leaves the row unchanged.
                    fireEditingStopped();
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent arg0)
                {
                }
            });
        }

        public Object getCellEditorValue()
        {
            return comboBox.getSelectedItem();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column)
        {
            if (UDA_DEBUG)
            {
                if (value == null)
                    System.out.println("Null value in Type edit [" + row + "," + column + "]");
            }
            String valueString;
            DefaultComboBoxModel cbModel = (DefaultComboBoxModel) comboBox.getModel();
            // A null value defaults to the string type.
            valueString = value != null ? value.toString() : stringType;
            if (valueString.equals(mixedType))
            {
                // A size of 4 means the mixed item is absent. It is inserted at index 0 and
                // selected, which keeps choosing it a no-op in setValueAt.
                if (cbModel.getSize() == 4)
                    cbModel.insertElementAt(mixedType, 0);
                comboBox.setSelectedIndex(0);
            }
            else
            {
                // Mixed type for new values is not allowed; remove it so the
                // user must select one of the valid types.
                if (cbModel.getSize() == 5)
                    cbModel.removeElementAt(0);
                if (valueString.equals(stringType))
                    comboBox.setSelectedIndex(0);
                else if (valueString.equals(integerType))
                    comboBox.setSelectedIndex(1);
                else if (valueString.equals(realType))
                    comboBox.setSelectedIndex(2);
                else if (valueString.equals(booleanType))
                    comboBox.setSelectedIndex(3);
            }
            return comboBox;
        }

        public boolean isCellEditable(EventObject anEvent)
        {
            // Only mouse events start editing, so keyboard input alone never opens the combo box.
            return anEvent instanceof MouseEvent;
        }
    }

    /**
     * Modal dialog that asks for a new attribute's name and type. resultName stays null unless OK
     * is pressed, which is how addRow tells a confirmed add from a cancel or close.
     */
    private class AddRowDialog extends JDialog
    {

        /**
         * Pixel sizes for the content pane's outer empty border and for the BorderLayout gaps.
         */
        public static final int OUTSIDE_BORDER = 16;

        public static final int GAP = 8;

        private JTextField nameField;

        private JComboBox typeComboBox;

        private String resultName;

        private Object resultValue;

        public AddRowDialog(JFrame myFrame)
        {
            // Passing true makes the dialog modal, so setVisible(true) in addRow does not return
            // until the dialog is hidden.
            super(myFrame, true);
            setTitle(bndl.get("fl.inspector.title.add.attribute"));
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            getContentPane().setLayout(new BorderLayout(GAP, GAP));
            BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
            add(createDialogContents(), BorderLayout.CENTER);
            AppRes.addCloseActionToDialog(this);
            pack();
            // Packed before centring so the centring uses the dialog's final size.
            UiUtils.centerWindow(this);
        }

        public boolean shouldAdd()
        {
            // False after cancel or close, because resultName is still null. A name of spaces
            // passes here, and addRowWithName trims it and drops it.
            return resultName != null && resultName.length() > 0;
        }

        public String getAttributeName()
        {
            return resultName;
        }

        public Object getAttributeDefaultValue()
        {
            return resultValue;
        }

        private JComponent createDialogContents()
        {
            Box dialogContents = new Box(BoxLayout.Y_AXIS);
            Box row = new Box(BoxLayout.X_AXIS);
            row.add(new JLabel(bndl.get("fl.inspector.attribute.name")));
            row.add(Box.createHorizontalStrut(4));
            nameField = new JTextField();
            row.add(nameField);
            UiUtils.packIntoBox(dialogContents, row);

            row = new Box(BoxLayout.X_AXIS);
            row.add(new JLabel(bndl.get("fl.inspector.attribute.type")));
            row.add(Box.createHorizontalStrut(4));
            // Same four types in the same order as the OK handler's switch: string, integer, real,
            // boolean.
            typeComboBox = new JComboBox(new Object[] { stringType, integerType, realType,
                    booleanType });
            row.add(typeComboBox);
            UiUtils.packIntoBox(dialogContents, row);

            row = makeButtons();
            UiUtils.packIntoBox(dialogContents, row);

            return dialogContents;
        }

        /**
         * Create and return buttons to display on this dialog.
         * 
         * @return a Box containing the ok and cancel buttons. The caller is
         *         responsible for adding the box to the dialog somewhere.
         */
        private Box makeButtons()
        {
            JButton btn;
            Box buttonsBox = new Box(BoxLayout.X_AXIS);
            btn = new JButton(AppRes.r.get("app.ok"));
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // The name is read untrimmed. addRowWithName trims it later.
                    resultName = AddRowDialog.this.nameField.getText();
                    // Maps the chosen index to the new attribute's default value: 1 gives Integer
                    // 0, 2 gives 0.0, 3 gives false, and anything else gives "".
                    switch (typeComboBox.getSelectedIndex())
                    {
                    case 1:
                        resultValue = new Integer(0);
                        break;
                    case 2:
                        resultValue = new Double(0.0);
                        break;
                    case 3:
                        resultValue = Boolean.FALSE;
                        break;
                    default:
                        resultValue = "";
                    }
                    // Hiding the dialog releases the modal setVisible call in addRow, which then
                    // reads the results.
                    setVisible(false);
                }
            });
            buttonsBox.add(btn);
            buttonsBox.add(Box.createHorizontalGlue());
            btn = new JButton(AppRes.r.get("app.cancel"));
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Hides without setting resultName, so shouldAdd returns false.
                    setVisible(false);
                }
            });
            buttonsBox.add(btn);
            return buttonsBox;
        }
    }
}
