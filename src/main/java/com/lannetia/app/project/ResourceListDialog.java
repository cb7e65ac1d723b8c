/*
 * A modal dialog edits, in a JTable, new Resource objects built from the graph's resources,
 * leaving the graph's own list to the listener. Add appends a resource with the graph's next RID
 * and the standard calendar; Remove drops the selected row and records its ID in mRemoved. OK
 * commits any open cell edit, builds a GenericObjectList keyed by resource ID, and hands it and
 * the removals to the listener; Cancel and closing discard the edits. The table and the Add and
 * Remove buttons are enabled by FLApplication.myApp().isEditable(2), and each add or remove is
 * also gated by checkNotCrippled(2).
 */
package com.lannetia.app.project;

import com.lorrerel.GenericObjectList;
import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Edits the document's resources as a table of name, abbreviation, units and calendar. The
 * listener hears of the edited list on OK, with a map from each removed resource ID to 0 (no
 * resource), so entities lose the removed resources.
 */
public class ResourceListDialog extends JDialog {
  public static final int OUTSIDE_BORDER = 16;
  public static final int GAP = 8;
  private static Res bndl = FLRes.r;
  /**
   * The column order fixes the indices used below: 2 is the units column, edited as a Double, and
   * 3 is the calendar column, which uses the combo editor.
   */
  private static final String[] COLUMNS = {"fl.inspector.pm.name", "fl.resource.list.abbreviation", "fl.resource.list.units", "fl.resource.list.calendar"};

  public interface ResourceListChangeListener {
    public void resourcesChanged(GenericObjectList<Resource> resources, Map<Integer, Integer> removedIDs);
  }

  private final DecisionGraph mGraph;
  private final Vector<Resource> mResources = new Vector<Resource>();
  /**
   * Each value is 0; it is passed to the listener as is, or as null when empty.
   */
  private final Map<Integer, Integer> mRemoved = new HashMap<Integer, Integer>();
  private final Vector<Workweek> mCalendars;
  private final JTable mTable;

  public ResourceListDialog(Frame parent, DecisionGraph graph, ResourceListChangeListener listener) {
    super(parent, bndl.get("fl.edit.resources"), true);
    mGraph = graph;
    mCalendars = graph.getCalendars().elements();
    // A graph without resources opens with an empty table.
    if (graph.getResources() != null) {
      for (Resource r : graph.getResources().elements()) {
        mResources.add(new Resource(r));
      }
    }

    mTable = new JTable(new ResourceTableModel());
    JComboBox<Workweek> calendarCombo = new JComboBox<Workweek>(mCalendars);
    // Column 3 gets a combo box over the graph's calendars, so setValueAt receives a Workweek for
    // it.
    mTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(calendarCombo));
    mTable.setEnabled(FLApplication.myApp().isEditable(2));

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
    add(new JScrollPane(mTable), BorderLayout.CENTER);
    add(createButtons(listener), BorderLayout.SOUTH);

    AppRes.addCloseActionToDialog(this);
    pack();
    UiUtils.centerWindow(this);
  }

  private Box createButtons(ResourceListChangeListener listener) {
    Box btnBox = new Box(BoxLayout.X_AXIS);

    JButton addBtn = new JButton(AppRes.r.get("app.add"));
    addBtn.addActionListener(e -> {
      if (FLApplication.checkNotCrippled(2)) {
        // Calls nextRID on every Add; fireTableDataChanged redraws all rows, as the new row's
        // index is not reported on its own.
        mResources.add(new Resource(mGraph.nextRID(), bndl.get("fl.resource.list.unnamed.resource"), DecisionGraph.STANDARD_CALENDER_ID));
        ((AbstractTableModel) mTable.getModel()).fireTableDataChanged();
      }
    });
    addBtn.setEnabled(FLApplication.myApp().isEditable(2));
    btnBox.add(addBtn);

    JButton removeBtn = new JButton(AppRes.r.get("app.remove"));
    removeBtn.addActionListener(e -> {
      int row = mTable.getSelectedRow();
      if (row >= 0 && FLApplication.checkNotCrippled(2)) {
        // Cancelling any open edit before the row is removed keeps the editor from writing its
        // value into whichever row then sits at that index.
        if (mTable.isEditing()) mTable.getCellEditor().cancelCellEditing();
        // A resource added in this same session and then removed also has its new ID recorded.
        mRemoved.put(mResources.remove(row).getResourceID(), 0);
        ((AbstractTableModel) mTable.getModel()).fireTableDataChanged();
      }
    });
    removeBtn.setEnabled(FLApplication.myApp().isEditable(2));
    btnBox.add(removeBtn);
    btnBox.add(Box.createHorizontalGlue());

    JButton okBtn = new JButton(AppRes.r.get("app.ok"));
    okBtn.addActionListener(e -> {
      // Commits the cell being typed so that its value is counted; if stopCellEditing refuses the
      // input, that edit is not applied.
      if (mTable.isEditing()) mTable.getCellEditor().stopCellEditing();
      GenericObjectList<Resource> list = new GenericObjectList<Resource>();
      for (Resource r : mResources) {
        list.add(r.getResourceID(), r, null);
      }
      listener.resourcesChanged(list, mRemoved.isEmpty() ? null : mRemoved);
      dispose();
    });
    btnBox.add(okBtn);

    JButton cancelBtn = new JButton(AppRes.r.get("app.cancel"));
    cancelBtn.addActionListener(e -> dispose());
    btnBox.add(cancelBtn);
    return btnBox;
  }

  private class ResourceTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    public int getRowCount() {
      return mResources.size();
    }

    public int getColumnCount() {
      return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
      return bndl.get(COLUMNS[column]);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // Double.class makes JTable use its number editor for units, so setValueAt receives a Double
      // there.
      return column == 2 ? Double.class : Object.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return true;
    }

    public Object getValueAt(int row, int column) {
      Resource r = mResources.get(row);
      switch (column) {
        case 0: return r.getName();
        case 1: return r.getAbbreviation();
        case 2: return r.getUnits();
        default:
          // Linear search by calendar ID; a resource whose ID matches no calendar shows an empty
          // cell.
          for (Workweek cal : mCalendars) {
            if (cal.getCalendarID() == r.getCalendarID()) return cal;
          }
          return null;
      }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      Resource r = mResources.get(row);
      switch (column) {
        case 0: r.setName((String) value); break;
        case 1: r.setAbbreviation((String) value); break;
        // Units take only positive values: zero, negative or cleared input is dropped and the old
        // units stay; a null calendar choice is ignored the same way, while names and
        // abbreviations are stored as given.
        case 2: if (value != null && ((Double) value) > 0) r.setUnits((Double) value); break;
        default: if (value != null) r.setCalendarID(((Workweek) value).getCalendarID());
      }
    }
  }
}
