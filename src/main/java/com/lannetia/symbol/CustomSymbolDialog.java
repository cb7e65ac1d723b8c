/*
 * Shows a modal dialog that lists a document's custom symbols in a two-column table (icon, in-use
 * status) and lets the user add, remove or close. The table and the parallel mSymbols vector are
 * filled once from the document's SymbolManager when the dialog is built. The Add and Remove
 * buttons only ask the document to change its symbols. The table is then updated when the document
 * posts a "CUSTOM_SYMBOLS_CHANGED" notification to observeNotification. The observer is registered
 * at the end of the constructor and removed in windowClosing, which both the window close and the
 * OK button reach.
 */
package com.lannetia.symbol;

import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class CustomSymbolDialog extends JDialog implements NotificationObserver
{
	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
	
	private static final Delta2i ICON_SIZE = new Delta2i(45, 32);
	private static final double ICON_SCALE = 24.4;
	
	private static Res bndl = FLRes.r;
	
	/**
	 * The Remove handler compares column 1 against mInUseStr to decide whether to ask for
	 * confirmation, so these exact strings must be the ones put into the table.
	 */
	private static final String mInUseStr = bndl.get("fl.in.use");
	private static final String mNotInUseStr = bndl.get("fl.not.in.use");

	private FLDocument mDocument;
	/**
	 * Runs parallel to the table rows: element i is the symbol shown in row i. Both are filled in
	 * the same loop in symbolsToList and changed together in observeNotification, and the Remove
	 * handler depends on this to map selected rows to symbols.
	 */
	private Vector<Symbol> mSymbols;
	private JTable mSymbolsTable;
	private JButton mAddButton;
	private JButton mRemoveButton;
	
	public CustomSymbolDialog(Frame owner, FLDocument document)
	{
		// The third argument makes the dialog modal.
		super(owner, bndl.get("fl.custom.symbols.title"), true);
		
		mDocument = document;
		mSymbols = new Vector<Symbol>();
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent)getContentPane(), OUTSIDE_BORDER);
		
		// Unregisters the notification observer so a closed dialog no longer gets document
		// updates; the OK button posts WINDOW_CLOSING so this runs on that path too.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				NotificationCenter.defaultCenter().removeObserver((CustomSymbolDialog)e.getWindow(), "CUSTOM_SYMBOLS_CHANGED", mDocument);
			}
		});
		
		add(createDialogContents(), BorderLayout.CENTER);
		
		AppRes.addCloseActionToDialog(this);

		pack();
		UiUtils.centerWindow(this);
		
		// Registered only after createTableArea has run, because observeNotification reads
		// mSymbolsTable and mSymbols.
		NotificationCenter.defaultCenter().addObserver(this, "CUSTOM_SYMBOLS_CHANGED", mDocument, false);
	}
	
	private JComponent createDialogContents()
	{
		JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(createTableArea(), BorderLayout.CENTER);
		Box southBox = new Box(BoxLayout.Y_AXIS);
		southBox.add(Box.createVerticalStrut(GAP / 2));
		southBox.add(createButtonsArea());
		resultPanel.add(southBox, BorderLayout.SOUTH);

		return resultPanel;
	}

	/**
	 * Renders an Icon value as the label's icon with no text; any other value is shown as text
	 * with the icon cleared, so a reused renderer keeps no stale icon.
	 */
	class IconCellRenderer extends DefaultTableCellRenderer
	{
		protected void setValue(Object value)
		{
			if (value instanceof Icon)
			{
				setIcon((Icon)value);
				super.setValue(null);
			}
			else
			{
				setIcon(null);
				super.setValue(value);
			}
		}
	}

	class CustomSymbolTableModel extends DefaultTableModel
	{
		public CustomSymbolTableModel(Object[][] rowData, Object[] columnNames)
		{
			super(rowData, columnNames);
		}
		public Class getColumnClass(int column)
		{
			// Declaring column 0 as Icon.class makes JTable pick the IconCellRenderer registered
			// for Icon.class in createTableArea.
			return column == 0 ? Icon.class : Object.class;
	    }
	    public boolean isCellEditable(int row, int col)
	    {
	    	return false;
	    }
	}

	JComponent createTableArea()
	{
		String[] columnNames = new String[] { bndl.get("fl.symbol"), bndl.get("fl.status") };
		// Besides building the rows, this call appends each symbol to mSymbols in the same order.
		Object[][] rowData = symbolsToList(mSymbols);
		mSymbolsTable = new JTable();
		TableModel tableModel = new CustomSymbolTableModel(rowData, columnNames);
		mSymbolsTable.setModel(tableModel);
		mSymbolsTable.setDefaultRenderer(Icon.class, new IconCellRenderer());
		mSymbolsTable.setRowHeight(36);
		mSymbolsTable.getSelectionModel().addListSelectionListener(
		new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{ 
				// Remove is enabled only while at least one row is selected; it starts disabled in
				// createButtonsArea.
				mRemoveButton.setEnabled(mSymbolsTable.getSelectedRowCount() != 0);
			}
		});
		JScrollPane scrollPane = new JScrollPane(mSymbolsTable);
		Dimension size = new Dimension(120, 320);
		scrollPane.setPreferredSize(size);
		scrollPane.setMaximumSize(size);
		return scrollPane;
	}

	JComponent createButtonsArea()
	{
		Box buttonBox = new Box(BoxLayout.X_AXIS);
		mAddButton = new JButton(AppRes.r.get("app.add"));
		mAddButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The import runs only when FLApplication.checkNotCrippled() returns true; new
					// rows arrive later through observeNotification.
					if (FLApplication.checkNotCrippled())
						mDocument.importSymbol(CustomSymbolDialog.this);
				}
			});
		buttonBox.add(mAddButton);
		buttonBox.add(Box.createHorizontalStrut(GAP / 2));
		
		mRemoveButton = new JButton(AppRes.r.get("app.remove"));
		mRemoveButton.setEnabled(false);
		mRemoveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!FLApplication.checkNotCrippled())
					return;
				
				// Selected row indexes are used directly as indexes into mSymbols. This holds
				// because the table has no sorter and rows are kept in mSymbols order.
				int rows[] = mSymbolsTable.getSelectedRows();
				DefaultTableModel tableModel = (DefaultTableModel)mSymbolsTable.getModel();
				boolean isInUse = false;
				for (int row : rows)
				{
					// Stops at the first selected row marked in use, since one such row is enough
					// to require confirmation.
					isInUse |= (tableModel.getValueAt(row, 1).equals(mInUseStr));
					if (isInUse)
						break;
				}
				if (isInUse)
				{
					int answer = JOptionPane.showConfirmDialog(CustomSymbolDialog.this, bndl.get("fl.symbols.in.use"), bndl.get("fl.custom.symbols.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Only an explicit OK proceeds; cancelling or closing the confirm box
					// aborts the removal.
					if (answer != JOptionPane.OK_OPTION)
						return;
				}
				
				Vector<Symbol> symbolsToRemove = new Vector<Symbol>();
				for (int row : rows)
					symbolsToRemove.add(mSymbols.elementAt(row));
				
				// The table is not changed here; the document's change notification removes the
				// rows in observeNotification.
				mDocument.removeSymbols(symbolsToRemove);
			}
		});
		buttonBox.add(mRemoveButton);
		buttonBox.add(Box.createHorizontalStrut(GAP / 2));

		JButton okButton = new JButton(AppRes.r.get("app.ok"));
		okButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Walks from the button up to its root pane's parent, which is this dialog
					// window, and posts a closing event. With DISPOSE_ON_CLOSE, this unregisters
					// the observer and disposes the dialog like a normal close.
					Window dialog = (Window)((JButton)e.getSource()).getRootPane().getParent();
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				}
			});
		buttonBox.add(okButton);
		
		return buttonBox;
	}

	/**
	 * Builds one table row: an icon drawn at ICON_SIZE and ICON_SCALE, plus a status string chosen
	 * by the document's symbolInUse check.
	 */
	Object[] symbolsToArray(Symbol symbol)
	{
		Object[] rowObjects = new Object[2];
		rowObjects[0] = symbol.createIcon(ICON_SIZE, ICON_SCALE);
		rowObjects[1] = mDocument.symbolInUse(symbol) ? mInUseStr : mNotInUseStr;
		return rowObjects;
	}
	
	/**
	 * Returns one row per custom symbol in the set's iteration order and, when outSymbols is
	 * non-null, appends each symbol to it in that same order. This is how rows and mSymbols stay
	 * aligned.
	 */
	private Object [][] symbolsToList(Vector<Symbol> outSymbols)
	{
		Set<Symbol> symbolsSet = mDocument.getSymbolManager().getCustomSymbolsSet();
		Object[][] rowsArray = new Object[symbolsSet.size()][];
		int i = 0;
		for (Symbol symbol : symbolsSet)
		{
			rowsArray[i++] = symbolsToArray(symbol);
			if (outSymbols != null)
				outSymbols.add(symbol);
		}

		return rowsArray;
	}

	/**
	 * Expects userInfo to be an Object[] whose element 0 is a Boolean (true for deletion) and
	 * whose element 1 is a Vector of the affected symbols.
	 */
	public void observeNotification(Notification n)
	{
		DefaultTableModel tableModel = (DefaultTableModel)mSymbolsTable.getModel();
		
		Object userInfo[] = (Object[])n.userInfo();
		Boolean deleting = (Boolean)userInfo[0];
		if (deleting)
		{
			Vector<Symbol> deletingSymbols = (Vector<Symbol>)userInfo[1];
			for (Symbol symbol : deletingSymbols)
			{
				// Each symbol's row is found by its current position in mSymbols, and then the
				// symbol is removed from mSymbols. This keeps later positions matching the rows
				// after each deletion.
				tableModel.removeRow(mSymbols.indexOf(symbol));
				mSymbols.remove(symbol);
			}
		}
		else
		{
			// New symbols are appended to the end of the table and of mSymbols in the same order,
			// keeping the row-to-symbol mapping.
			Vector<Symbol> addingSymbols = (Vector<Symbol>)userInfo[1];
			for (int i = 0; i < addingSymbols.size(); i++)
				tableModel.addRow(symbolsToArray(addingSymbols.elementAt(i)));
			mSymbols.addAll(addingSymbols);
		}
	}
}
