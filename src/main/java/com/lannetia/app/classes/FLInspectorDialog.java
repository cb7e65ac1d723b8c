/*
 * Provides a non-modal inspector dialog for the class or domain node selected in a document's
 * tree, loading the node's stored values into Swing controls and writing back any value the user
 * changed. Tree selection drives setNode, which first commits pending edits to the previous node
 * and then picks ClassEditor or DomainEditor; that editor's inspectorUses flags decide which
 * controls are shown and its getters supply their values. Edits return to the document through
 * FLDocument setters when a control fires, when focus leaves, when the window deactivates, or when
 * the selection changes, and each write is followed by a tree-row refresh. Undo-system changes and
 * document notifications flow the other way, resyncing the controls and tree rows. The mNode and
 * mActiveNodeEditor fields are the state every listener shares, and EffortListener adds
 * time-interval parsing and Alt-arrow stepping for text fields.
 */
package com.lannetia.app.classes;

import com.lorrerel.ObjectUtils;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.shape.widget.PositiveNegativeSpinner;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.ClickableLabel;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.UiUtils;
import com.lorrerel.ui.undo.RUndoSystem;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLRes;
import com.lannetia.app.SymbolMenuButton;
import com.lannetia.app.inspectors.SpinnerControl;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.FLTimeIntervalFormat;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.Workweek;
import com.lannetia.display.EdgeWeightShape;
import com.lannetia.display.EntityShape;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * One dialog serves one document window; its controls are built lazily by the getX methods, but
 * the constructor builds all of them, so later calls return the cached instances.
 */
public class FLInspectorDialog extends JDialog {
	@SuppressWarnings("hiding")
	static public final ResourceBundle bndl = FLRes.r.getBundle();
	
	/**
	 * Passed as the last constructor argument of the edge weight spinner, whose range is fixed at
	 * -1.0 to 1.0.
	 */
	private static final double CONSTRAIN_QUANTA = 0.05;
	private static ColorRGB INACTIVE_COLOR = new ColorRGB(0.24705882352941178, 0.4588235294117647, 0.8000000000000000);
	/**
	 * Hover and idle colors for the clickable purchase link in the feature panels; the active
	 * color is the idle color lightened by 0.5.
	 */
	private static ColorRGB ACTIVE_COLOR = INACTIVE_COLOR.lighten(0.5);

	/**
	 * Node currently shown; null when nothing is selected. Every record method reads it, so it
	 * must still refer to the old node while pending edits are committed.
	 */
	private FLTreeNode<?>			mNode;
	private DomainEditor			mDomainEditor = new DomainEditor();
	private ClassEditor				mClassEditor = new ClassEditor();
	private FLDocumentWindow		mDocumentWindow;
	private JTree					mTree;
	/**
	 * Null when nothing or a built-in node is selected, otherwise mClassEditor or mDomainEditor;
	 * listeners test it for null before asking which controls apply.
	 */
	private NodeEditor<? extends FLTreeNode<?>>	mActiveNodeEditor;
	/**
	 * When true, setNode skips committing the inspector's values, so a selection change during an
	 * undo does not write the shown values back over the undone state.
	 */
	private boolean					mIsUndoing = false;

	public FLInspectorDialog(FLDocumentWindow documentWindow, JTree tree) {
		// Owned by the document frame and non-modal (false), so the user can keep working in the
		// main window while it is open.
		super(documentWindow.getFrame(), false);
		
		mDocumentWindow = documentWindow;
		mTree = tree;

		// Hidden rather than disposed, so the lazily built controls and the listeners and
		// observers registered below survive for the next showing.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		JComponent contentPane = (JComponent)getContentPane();
		BorderUtils.addEmptyBorder(contentPane, 10);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		contentPane.add(getDialogLabelPanel());

		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.add(getAttributeEditingPanel(), BorderLayout.NORTH);
		panel.add(getColorChooser(), BorderLayout.CENTER);
		panel.add(getPreviewPanel(), BorderLayout.SOUTH);
		// getColorChooser returns the cached instance already added above, so this only adds a
		// 10-pixel gap between the chooser and the attribute rows.
		BorderUtils.addEmptyBorder(getColorChooser(), 10, 0, 0, 0);
		contentPane.add(panel);

		// Packing must come first because the bounds below use the packed width and height.
		pack();

		Rectangle b = documentWindow.getFrame().getBounds();

		// Places the dialog just right of the tree's grandparent container with its bottom edge on
		// the frame's bottom edge. Example: frame at x=100, y=50, height 800, container width 250,
		// packed height 600 gives a dialog origin of (350, 250).
		setBounds(b.x + mTree.getParent().getParent().getWidth(), b.y + b.height - getHeight(), getWidth(), getHeight());

		// Deactivation, closing and focus loss all commit the shown values, so text typed but not
		// confirmed with Enter is not lost when the user moves to another window.
		WindowListener wl = new WindowAdapter() {
			@Override
			public void windowDeactivated(WindowEvent e) {
				recordChangesAndEnd();
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				recordChangesAndEnd();
			}
			
			@Override
			public void windowLostFocus(WindowEvent e) {
				recordChangesAndEnd();
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
				// With HIDE_ON_CLOSE, windowClosed fires only once the dialog is disposed; the
				// listener then detaches itself.
				e.getWindow().removeWindowListener(this);
			}
		};
		addWindowListener(wl);

		// Selection changes are ignored while the dialog is hidden. A null lead path means the
		// selection was cleared, which shows the "nothing selected" state.
		mTree.getSelectionModel().addTreeSelectionListener(e -> {
			if (isVisible()) {
				TreePath path = e.getNewLeadSelectionPath();
				if (path == null) {
					setNode(null);
				} else {
					setNode((FLTreeNode<?>)path.getLastPathComponent());
					// Moves the caret to the title so the user can type a new name straight after
					// picking a node.
					getTitleField().requestFocusInWindow();
				}
			}
		});

		// The CLASS_CHANGED userInfo is the changed domain or class object; fireNodesChanged maps
		// it back to its tree node so the row is re-rendered.
		NotificationObserver treeUpdater = notification -> {
			fireNodesChanged(notification.userInfo());
			mTree.repaint();
		};
		FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
		NotificationCenter.defaultCenter().addObserver(treeUpdater, "CLASS_CHANGED", fldoc, true);
		NotificationObserver repainter = notification -> {
		};
		NotificationCenter.defaultCenter().addObserver(repainter, "PROJECT_MANAGEMENT_CHANGED", fldoc, true);
		NotificationCenter.defaultCenter().addObserver(repainter, "DID_LAYOUT", fldoc, true);

		// Must run after the controls exist, because the undo listener it installs syncs them.
		supportMenuActions(mDocumentWindow);
	}

	/**
	 * Package-level accessors for mIsUndoing, so code outside this class can bracket an undo or
	 * redo around selection changes.
	 */
	boolean isUndoing() {
		return mIsUndoing;
	}

	void setUndoing(boolean undoing) {
		mIsUndoing = undoing;
	}

	/**
	 * Brings the document's undo and redo actions into this dialog and reloads the controls
	 * whenever the undo system reports a property change, so an undo of an edit made here shows at
	 * once.
	 */
	private void supportMenuActions(DocumentWindow<?, ?, ?, ?> dw) {
		RUndoSystem undoSystem = dw.getUndoSystem();
		UiUtils.importActionsToDialog(this, new Action[] {
			undoSystem.getUndoAction(), undoSystem.getRedoAction()
		});
		
		undoSystem.addPropertyChangeListener(e -> {
			if (mActiveNodeEditor != null) {
				// syncTitleFieldToTreeNode is private to NodeEditor, but Java lets the enclosing
				// class call it. Only the DomainEditor path relies on the flags being false here,
				// because its sync methods throw AssertionError.
				mActiveNodeEditor.syncTitleFieldToTreeNode();
				if (mActiveNodeEditor.inspectorUsesColorChooser()) {
					mActiveNodeEditor.syncColorChooserToTreeNode();
				}

				if (mActiveNodeEditor.inspectorUsesSymbolChooser()) {
					mActiveNodeEditor.syncSymbolChooserToTreeNode();
				}
				
				if (mActiveNodeEditor.inspectorUsesEdgeWeightEditor()) {
					mActiveNodeEditor.syncEdgeWeightToTreeNode();
				}
				
				if (mActiveNodeEditor.inspectorUsesMilestoneEditor()) {
					// Milestone and show-name values are pushed straight into the controls;
					// checkbox setSelected fires no ActionEvent, so this does not record a change
					// back.
					setMilestoneControl(mActiveNodeEditor.getMilestoneForTreeNode(mNode));
				}
				
				if (mActiveNodeEditor.inspectorUsesShowNameEditor()) {
					setShowNameControl(mActiveNodeEditor.getShowNameForTreeNode(mNode));
				}
				
				updatePreview();
			}
		});

		AppRes.addCloseActionToDialog(this);
	}

	/**
	 * Searches the root's domains and, inside each domain, its classes, comparing by identity, and
	 * stops at the first match. Example: if obj is the second class of the first domain, the
	 * search checks domain 1, class 1, class 2 and then calls nodeChanged on class 2. If nothing
	 * matches, no row is refreshed.
	 */
	private void fireNodesChanged(Object obj) {
		DefaultTreeModel treeModel = (DefaultTreeModel)mTree.getModel();
		FLRootNode root = (FLRootNode)treeModel.getRoot();
		for (FLDomainNode dn : root) {
			if (dn.getObject() == obj) {
				treeModel.nodeChanged(dn);
				return;
			}
			for (FLClassNode cn : dn) {
				if (cn.getObject() == obj) {
					treeModel.nodeChanged(cn);
					return;
				}
			}
		}
	}

	private JTextField		_titleField;

	/**
	 * Both focus loss and Enter commit the name; recordNameChange makes no change when the trimmed
	 * text equals the stored name, so the double call on Enter followed by a focus change is
	 * harmless.
	 */
	private JTextField getTitleField() {
		if (_titleField == null) {
			_titleField = new JTextField();
			_titleField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					recordNameChange();
				}
			});
			_titleField.addActionListener(e -> {
				recordNameChange();
			});
		}
		return _titleField;
	}

	/**
	 * userInfo is an Object[] holding a Boolean removal flag and a Vector of symbols. After the
	 * menu items are added or removed, the button is reset to the current node's symbol.
	 */
	private NotificationObserver _symbolsChangedNotificationObserver = new NotificationObserver() {
		@SuppressWarnings("synthetic-access")
		@Override
		public void observeNotification(Notification notification) {
			Object[] info = (Object[])notification.userInfo();
			Boolean removalFlag = (Boolean)info[0];
			if (removalFlag.booleanValue()) {
				syncSymbolMenuButtonToRemoval(info[1]);
			} else {
				syncSymbolMenuButtonToAddition(info[1]);
			}
			
			// setNode hides the button for a domain or built-in node, so this refresh runs only
			// while the button is showing for an editable class.
			if (getSymbolMenuButton().isVisible() && getSymbolMenuButton().isEnabled()) {
				final Symbol symbol = mActiveNodeEditor.getSymbolForTreeNode(mNode);
				getSymbolMenuButton().setSymbol(symbol);
			}
		}
		
	};
	private SymbolMenuButton	_symbolMenuButton;

	private AbstractAction _symbolMenuButtonActionListner;

	/**
	 * The button and its menu are created once. The same action instance is kept in
	 * _symbolMenuButtonActionListner so that items added later for custom symbols behave like the
	 * built-in ones.
	 */
	private SymbolMenuButton getSymbolMenuButton() {
		if (_symbolMenuButton == null) {
			_symbolMenuButton = new SymbolMenuButton(Symbol.NO_SYMBOL, false, true,
				_symbolMenuButtonActionListner = new AbstractAction() {
					@SuppressWarnings("synthetic-access")
					@Override
					public void actionPerformed(ActionEvent e) {
						final SymbolMenuButton.SymbolMenuItem symbolMenuItem = (SymbolMenuButton.SymbolMenuItem)e.getSource();
						final Symbol symbol = symbolMenuItem.getSymbol();
						// The ADD_SYMBOL entry imports a new symbol from the document; a null
						// result leaves both the button and the class unchanged. Other entries are
						// selected and committed directly.
						if (symbol == Symbol.ADD_SYMBOL) {
							final FLDocument document = mDocumentWindow.myDocument();
							final Symbol symbol2 = document.importSymbol(null);
							if (symbol2!=null) {
								_symbolMenuButton.setSymbol(symbol2);
								recordChanges();
							}
						} else {
							_symbolMenuButton.setSymbol(symbol);
							recordChanges();
						}
					}
				});
			final FLDocument document = mDocumentWindow.myDocument();
			// Seeds the menu with the document's existing custom symbols; later additions and
			// removals arrive through the CUSTOM_SYMBOLS_CHANGED observer registered next.
			document.appendCustomSymbolsToSymbolsMenuButton(_symbolMenuButton, _symbolMenuButtonActionListner);
			final NotificationCenter notificationCenter = NotificationCenter.defaultCenter();
			// This registration sits inside the null check, so the observer is added once per
			// dialog.
			notificationCenter.addObserver(_symbolsChangedNotificationObserver, "CUSTOM_SYMBOLS_CHANGED", mDocumentWindow.myDocument(), false);
			_symbolMenuButton.setVisible(true);
		}
		return _symbolMenuButton;
	}

	/**
	 * Input that is not a Vector is ignored; every element must be a Symbol or the cast throws
	 * ClassCastException.
	 */
	public void syncSymbolMenuButtonToAddition(Object object) {
		if (object instanceof Vector<?>) {
			Vector<?> adds = (Vector<?>)object;
			SymbolMenuButton smb = getSymbolMenuButton();
			for (Enumeration<?> enumeration = adds.elements(); enumeration.hasMoreElements();) {
				Symbol symbol = (Symbol)enumeration.nextElement();
				smb.addMenuItemForSymbol(symbol, _symbolMenuButtonActionListner);
			}
		}
	}
	
	/**
	 * Mirrors syncSymbolMenuButtonToAddition, removing the menu item for each listed symbol; input
	 * that is not a Vector is ignored.
	 */
	public void syncSymbolMenuButtonToRemoval(Object object) {
		if (object instanceof Vector<?>) {
			Vector<?> removals = (Vector<?>)object;
			SymbolMenuButton smb = getSymbolMenuButton();
			for (Enumeration<?> enumeration = removals.elements(); enumeration.hasMoreElements();) {
				Symbol symbol = (Symbol)enumeration.nextElement();
				smb.removeMenuItemForSymbol(symbol);
			}
		}
	}

	/**
	 * Stacks, top to bottom, the symbol/title/show-name row, the edge weight row, and the
	 * project-management and attribute panels, with the last two centered by glue on both sides.
	 */
	private Box getAttributeEditingPanel() {
		Box p = new Box(BoxLayout.Y_AXIS);

		p.add(getTopPanel());

		Box b = getEdgeWeightEditingPanel();
		p.add(b);
		BorderUtils.addEmptyBorder(b, 10, 6, 5, 0);

		b  = new Box(BoxLayout.X_AXIS);
		b.add(Box.createHorizontalGlue());
		b.add(getPMEditingPanel());
		b.add(Box.createHorizontalGlue());
		p.add(b);
		BorderUtils.addEmptyBorder(b, 5, 6, 10, 0);

		b  = new Box(BoxLayout.X_AXIS);
		b.add(Box.createHorizontalGlue());
		b.add(getUDAEditingPanel());
		b.add(Box.createHorizontalGlue());
		p.add(b);
		BorderUtils.addEmptyBorder(b, 5, 6, 10, 0);

		return p;
	}
	
	private JPanel _topPanel;
	
	private JPanel getTopPanel() {
		if (_topPanel == null) {
			_topPanel = new JPanel(new BorderLayout(10, 0));
			JPanel p = _topPanel;
			p.add(getSymbolMenuButton(), BorderLayout.WEST);
			p.add(getTitleEditingPanel(), BorderLayout.CENTER);
			p.add(getShowNameCheckBox(), BorderLayout.EAST);
		}
		return _topPanel;
	}

	private JPanel _titleEditingPanel;
	
	private JPanel getTitleEditingPanel() {
		if (_titleEditingPanel == null) {
			_titleEditingPanel = new JPanel(new BorderLayout());
			JPanel p = _titleEditingPanel;

			JLabel label = new JLabel(bndl.getString("fl.title") + ":");

			p.add(label, BorderLayout.WEST);
			p.add(getTitleField(), BorderLayout.CENTER);
		}
		return _titleEditingPanel;
	}

	private Box _edgeWeightEditingBox;
	private boolean _edgeWeightChanging;
	private SpinnerControl _edgeWeightSpinner;
	
	/**
	 * One row made of a label, the spinner and a numeric text field, which are kept in step
	 * through the _edgeWeightChanging guard.
	 */
	private Box getEdgeWeightEditingPanel() {
		if (_edgeWeightEditingBox == null) {
			_edgeWeightEditingBox = new Box(BoxLayout.X_AXIS);
			final Box box = _edgeWeightEditingBox;

			JLabel label = new JLabel(bndl.getString("fl.default.edge.weight"));
			box.add(label);
			box.add(Box.createHorizontalStrut(6));
			box.add(getEdgeWeightSpinner());
			box.add(Box.createHorizontalStrut(6));

			box.add(getEdgeWeightField());
		}
		return _edgeWeightEditingBox;
	}
	
	/**
	 * The spinner's action listener copies its value into the text field with two decimals, e.g.
	 * 0.35 becomes "0.35". The guard stops the field's document listener from feeding that same
	 * text back into the spinner.
	 */
	private SpinnerControl getEdgeWeightSpinner() {
		if (_edgeWeightSpinner==null) {
			_edgeWeightSpinner = new SpinnerControl(new PositiveNegativeSpinner(), EdgeWeightShape.SIZE, -1.0, 1.0, CONSTRAIN_QUANTA);
			_edgeWeightSpinner.addActionListener(e -> {
				if (!_edgeWeightChanging) {
					_edgeWeightChanging = true;
					double weight = _edgeWeightSpinner.getValue();
					getEdgeWeightField().setText(String.format("%.2f", weight));
					_edgeWeightChanging = false;
				}
			});
			// Starts at 1.0, the top of the spinner's range, until setNode loads a class's own
			// weight.
			_edgeWeightSpinner.setValue(1.0);
		}
		return _edgeWeightSpinner;
	}
	
	/**
	 * Text field whose preferred and maximum widths are fixed at the given width, while the
	 * heights come from the superclass. Each result is cached and rebuilt only when the superclass
	 * size changes, so repeated layout passes get the same Dimension object.
	 */
	private static class MaxWidthTextField extends JTextField {
		Dimension superMaxSize;
		Dimension workingMaxSize;
		Dimension superPrefSize;
		Dimension workingPrefSize;
		int width;

		public MaxWidthTextField(int width) {
			this.width = width;
		}
		
		private boolean sameSize(Dimension d1, Dimension d2) {
			return (d1.width == d2.width) && (d1.height == d2.height);
		}
		
		@Override
		public Dimension getMaximumSize() {
			// The maximum height follows the superclass minimum height, which stops the horizontal
			// Box from stretching the field vertically.
			Dimension newSuperMaxSize = super.getMinimumSize();
			if ((superMaxSize == null) || (!sameSize(superMaxSize, newSuperMaxSize))) {
				superMaxSize = newSuperMaxSize;
				workingMaxSize = new Dimension(width, superMaxSize.height);
			}
			return workingMaxSize;
		}
		
		@Override
		public Dimension getPreferredSize() {
			Dimension newSuperPrefSize = super.getPreferredSize();
			if ((superPrefSize == null) || (!sameSize(superPrefSize, newSuperPrefSize))) {
				superPrefSize = newSuperPrefSize;
				workingPrefSize = new Dimension(width, superPrefSize.height);
			}
			return workingPrefSize;
		}
	}
	
	private Box			_pmEditingBox;
	private Box			_udaEditingBox;

	/**
	 * mp is computed once, when the panel is first built. When mp is true, the control row is the
	 * panel itself. Otherwise a vertical box holds the disabled row plus a centered link that
	 * opens the purchase URL, and the border title switches to the pro-feature key.
	 */
	private Box getPMEditingPanel() {
		if (_pmEditingBox == null) {
			boolean mp = FLApplication.myApp().isTrial() || FLApplication.myApp().isEditable(2);

			Box p = null;
			
			Box b = new Box(BoxLayout.X_AXIS);
			if (mp) {
				_pmEditingBox = b;
				p = _pmEditingBox;
			} else {
				_pmEditingBox = new Box(BoxLayout.Y_AXIS);
				p = _pmEditingBox;
				p.add(b);
			}
			
			JComponent c = getMilestoneCheckbox();
			if (!mp) {
				c.setEnabled(false);
			}
			b.add(c);
			
			b.add(Box.createHorizontalStrut(16));
			
			JComponent label = new JLabel(bndl.getString("fl.default.resource.assignment"));
			if (!mp) {
				label.setEnabled(false);
			}
			b.add(label);
	
			JComponent c2 = getResourceAssignmentComboBox();
			if (!mp) {
				c2.setEnabled(false);
			}
			b.add(getResourceAssignmentComboBox());

			if (!mp) {
				b = new Box(BoxLayout.X_AXIS);
				JLabel link = new JLabel(FLApplication.myApp().getPurchaseLabel());
				ClickableLabel.makeClickableLabel(link, INACTIVE_COLOR, ACTIVE_COLOR, new ActionListener() {
					@SuppressWarnings("synthetic-access")
					@Override
					public void actionPerformed(ActionEvent e) {
						Platform.getPlatform().launchURL(FLApplication.myApp().getPurchaseURL());
					}
				});
				b.add(Box.createHorizontalGlue());
				b.add(link);
				b.add(Box.createHorizontalGlue());
				p.add(b);
			}
			
			BorderUtils.addTitledBorder(p, FLRes.r.get(mp ? "fl.inspector.pm.label" : "fl.menu.project.management.pro"));
		}
		return _pmEditingBox;
	}

	/**
	 * Built the same way as the project-management panel: the show-attributes checkbox and the
	 * attribute text field, either live or disabled under a pro-feature title, with mp fixed at
	 * first build.
	 */
	private Box getUDAEditingPanel() {
		if (_udaEditingBox == null) {
			boolean mp = FLApplication.myApp().isTrial() || FLApplication.myApp().isEditable(2);

			Box p = null;
			
			Box b = new Box(BoxLayout.X_AXIS);
			if (mp) {
				_udaEditingBox = b;
				p = _udaEditingBox;
			} else {
				_udaEditingBox = new Box(BoxLayout.Y_AXIS);
				p = _udaEditingBox;
				p.add(b);
			}
			
			JComponent c = getShowUDACheckbox();
			if (!mp) {
				c.setEnabled(false);
			}
			b.add(c);
			
			b.add(Box.createHorizontalStrut(16));
			
			JComponent c2 = getUDATextField();
			if (!mp) {
				c2.setEnabled(false);
			}
			b.add(c2);
			
			BorderUtils.addTitledBorder(p, FLRes.r.get(mp ? "fl.inspector.user.defined.attrs.label" : "fl.menu.user.defined.attributes.pro"));
		}
		return _udaEditingBox;
	}

	private JTextField _edgeWeightField;

	/**
	 * Fixed at 120 pixels wide. Losing focus rewrites the field from the spinner, which drops any
	 * invalid or out-of-range text; typing "2" leaves the spinner alone, and on focus loss the
	 * field shows the spinner's value, for example "0.50".
	 */
	private JTextField getEdgeWeightField() {
		if (_edgeWeightField == null) {
			_edgeWeightField = new MaxWidthTextField(120);
			_edgeWeightField.addFocusListener(new FocusListener() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void focusGained(FocusEvent e) {
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void focusLost(FocusEvent e) {
					_edgeWeightChanging = true;
					double weight = _edgeWeightSpinner.getValue();
					_edgeWeightField.setText(String.format("%.2f", weight));
					_edgeWeightChanging = false;
				}
			});
			// Each edit is parsed at once, and only values inside [-1.0, 1.0] reach the spinner.
			// Partial input such as "-" or "." throws NumberFormatException and is ignored.
			_edgeWeightField.getDocument().addDocumentListener(new DocumentListener() {
				private void processUpdate() {
					if (!_edgeWeightChanging) {
						// The guard is set before calling setValue, so the spinner's listener does
						// not rewrite this field. Swing forbids changing a document from inside
						// its own notification.
						_edgeWeightChanging = true;
						String text = _edgeWeightField.getText();
						if (text.length() > 0) {
							try {
								double weight = Double.parseDouble(text);
								if ((weight >= -1.0) && (weight <= 1.0)) {
									getEdgeWeightSpinner().setValue(weight);
								}
							} catch (NumberFormatException e) {
							}
						}
						_edgeWeightChanging = false;
					}
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					processUpdate();
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					processUpdate();
				}
				
				@Override
				public void removeUpdate(DocumentEvent e) {
					processUpdate();
				}
			});
		}
		return _edgeWeightField;
	}
	
	/**
	 * Sets both controls while the guard is raised, so neither listener echoes the value into the
	 * other.
	 */
	private void setEdgeWeightControls(double weight) {
		_edgeWeightChanging = true;
		getEdgeWeightSpinner().setValue(weight);
		getEdgeWeightField().setText(String.format("%.2f", weight));
		_edgeWeightChanging = false;
	}
	
	private JCheckBox			_milestoneCheckbox;

	private JCheckBox getMilestoneCheckbox() {
		if (_milestoneCheckbox == null) {
			_milestoneCheckbox = new JCheckBox(bndl.getString("fl.milestone"));
			// A click commits at once; setSelected called from code fires no ActionEvent, so
			// setNode loading a value does not trigger a write.
			_milestoneCheckbox.addActionListener(e -> recordMilestoneChanges());
		}
		return _milestoneCheckbox;
	}
	
	private void setMilestoneControl(boolean milestone) {
		getMilestoneCheckbox().setSelected(milestone);
	}

	private JComboBox<?>			_resourceAssignmentComboBox;

	/**
	 * The order of the names fixes the index mapping shared with setResourceAssignmentControl and
	 * getInspectorResourceAssignment: 0 is fixed effort, 1 fixed duration, 2 fixed units.
	 */
	private JComboBox<?> getResourceAssignmentComboBox() {
		if (_resourceAssignmentComboBox == null) {
			String[] names = new String[3];
			int index = 0;
			names[index++] = ResourceAssignment.ASSIGN_FIXED_EFFORT.toShortDisplayName();
			names[index++] = ResourceAssignment.ASSIGN_FIXED_DURATION.toShortDisplayName();
			names[index++] = ResourceAssignment.ASSIGN_FIXED_UNITS.toShortDisplayName();
			_resourceAssignmentComboBox = new JComboBox<Object>(names);
			JComboBox<?> c = _resourceAssignmentComboBox;
			// setSelectedIndex also fires this listener. When setNode loads a value, mNode is
			// already the new node, so the comparison finds no difference and nothing is written.
			c.addActionListener(e -> recordResourceAssignmentChanges());
		}
		return _resourceAssignmentComboBox;
	}
	
	/**
	 * Any other value, null included, selects index 0 (fixed effort).
	 */
	private void setResourceAssignmentControl(Object resourceAssignment) {
		int index = 0;
		if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_DURATION) {
			index = 1;
		} else if (resourceAssignment == ResourceAssignment.ASSIGN_FIXED_UNITS) {
			index = 2;
		}
		getResourceAssignmentComboBox().setSelectedIndex(index);
	}

	private JCheckBox			_showNameCheckBox;

	private JCheckBox getShowNameCheckBox() {
		if (_showNameCheckBox == null) {
			_showNameCheckBox = new JCheckBox(bndl.getString("fl.show.name"));
			JCheckBox c = _showNameCheckBox;
			// Changes are written right away. recordChanges also re-checks this box, which covers
			// a commit made before a click event arrives.
			c.addActionListener(e -> recordShowNameChanges());
		}
		return _showNameCheckBox;
	}
	
	private void setShowNameControl(boolean showName) {
		getShowNameCheckBox().setSelected(showName);
	}

	private JCheckBox			_showUDACheckbox;

	private JCheckBox getShowUDACheckbox() {
		if (_showUDACheckbox == null) {
			_showUDACheckbox = new JCheckBox(bndl.getString("fl.filter.attributes"));
			JCheckBox c = _showUDACheckbox;
			// Committed at once through recordShowUDAChanges, which compares the box with the
			// class's filter flag.
			c.addActionListener(e -> recordShowUDAChanges());
		}
		return _showUDACheckbox;
	}
	
	private void setShowUDAControl(boolean filterUDA) {
		getShowUDACheckbox().setSelected(filterUDA);
	}

	private JTextField			_udaTextField;
	private String				_udaTextFieldPrompt;

	/**
	 * Uses the prompt text in light gray as a placeholder. Gaining focus clears the field only
	 * when its text equals the prompt, so any real value is kept.
	 */
	private JTextField getUDATextField() {
		if (_udaTextField == null) {
			_udaTextFieldPrompt = bndl.getString("fl.enter.attributes.prompt");

			_udaTextField = new JTextField(10);
			_udaTextField.setForeground(Color.LIGHT_GRAY);
			_udaTextField.setText(_udaTextFieldPrompt);
			_udaTextField.addFocusListener(new FocusListener() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void focusGained(FocusEvent e) {
					if (_udaTextField.getText().equals(_udaTextFieldPrompt)) {
						_udaTextField.setForeground(UIManager.getColor("Table.foreground"));
						_udaTextField.setText("");
					}
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void focusLost(FocusEvent e) {
					// Records before the placeholder is restored, so clearing the field stores an
					// empty string rather than the prompt text.
					recordUDAChanges();
					if (_udaTextField.getText().isEmpty()) {
						_udaTextField.setForeground(Color.LIGHT_GRAY);
						_udaTextField.setText(_udaTextFieldPrompt);
					}
				}
			});
		}
		return _udaTextField;
	}
	
	/**
	 * Null or empty input shows the prompt in the inactive text color; anything else is shown in
	 * the table foreground color.
	 */
	private void setUDATextField(String str) {
		JTextField tf = getUDATextField();
		boolean defaultText = (str == null) || (str.length() < 1);
		tf.setText(defaultText ? _udaTextFieldPrompt : str);
		tf.setForeground(defaultText ? UIManager.getColor("TextField.inactiveForeground") : UIManager.getColor("Table.foreground"));
	}

	private JLabel _dialogLabelIcon;
	
	private JLabel getDialogLabelIcon() {
		if (_dialogLabelIcon == null) {
			_dialogLabelIcon = new JLabel();
		}
		return _dialogLabelIcon;
	}
	
	private JLabel _dialogLabelText;
	
	private JLabel getDialogLabelText() {
		if (_dialogLabelText == null) {
			_dialogLabelText = new JLabel();
		}
		return _dialogLabelText;
	}
	
	private Box _dialogLabelBox;
	
	/**
	 * Header row holding the icon, a 10-pixel gap and the heading text; trailing glue keeps both
	 * pushed left.
	 */
	private Box getDialogLabelPanel() {
		if (_dialogLabelBox == null) {
			_dialogLabelBox = new Box(BoxLayout.X_AXIS);
			BorderUtils.addEmptyBorder(_dialogLabelBox, 0, 0, 10, 0);
			_dialogLabelBox.add(getDialogLabelIcon());
			_dialogLabelBox.add(Box.createRigidArea(new Dimension(10, 0)));
			_dialogLabelBox.add(getDialogLabelText());
			_dialogLabelBox.add(Box.createGlue());
		}
		return _dialogLabelBox;
	}
	
	/**
	 * A null name removes the icon. Names ending in ".svg" load as 32-point vector icons and all
	 * others as plain icons. Deriving a bold font again each call is harmless because the font is
	 * already bold.
	 */
	private void setDialogLabel(String name, String text) {
		Icon icon;
		if (name == null) {
			icon = null;
		} else {
			if (name.endsWith(".svg")) {
				icon = FLRes.r.getSVGIcon(name, 32.0f);
			} else {
				icon = FLRes.r.getIcon(name);
			}
		}
		getDialogLabelIcon().setIcon(icon);
		getDialogLabelText().setText(text);
		getDialogLabelText().setFont(getDialogLabelText().getFont().deriveFont(Font.BOLD));
	}

	private JColorChooser _colorChooser;
	private AWTEventListener _colorChooserEventListener;
	private boolean _colorChooserAddedListener;

	/**
	 * The built-in preview is replaced with an empty panel because PreviewPanel draws a full
	 * entity sample instead.
	 */
	private JColorChooser getColorChooser() {
		if (_colorChooser == null) {
			_colorChooser = new JColorChooser();
			_colorChooser.setPreviewPanel(new JPanel());
			// Commits the color once the mouse button is released after a drag in the chooser.
			_colorChooserEventListener = evt -> {
				if (evt.getID() == MouseEvent.MOUSE_RELEASED) {
					_colorChooserAddedListener = false;
					Toolkit.getDefaultToolkit().removeAWTEventListener(_colorChooserEventListener);
					recordColorChange();
				}
			};
			// While the chooser is enabled, each color change refreshes the preview and the tree
			// row and arms a single application-wide mouse listener. The flag prevents a second
			// registration during a drag, so a drag through many colors ends in one
			// recordColorChange on the next release.
			_colorChooser.getSelectionModel().addChangeListener(e -> {
				if (getColorChooser().isEnabled()) {
					if (!_colorChooserAddedListener) {
						_colorChooserAddedListener = true;
						// Colors set from code, such as in setNode, also arm the listener. The
						// next mouse release then finds the chooser color equal to the node's
						// color and records nothing.
						Toolkit.getDefaultToolkit().addAWTEventListener(_colorChooserEventListener, AWTEvent.MOUSE_EVENT_MASK);
					}
					previewColorChange();
				}
			});
		}
		return _colorChooser;
	}
	
	/**
	 * Draws a sample entity built from the control values rather than from the stored class, so
	 * edits not yet committed are visible.
	 */
	private class PreviewPanel extends JPanel {
		@SuppressWarnings("synthetic-access")
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			
			Graphics2D g2 = (Graphics2D)g;
			AWT.setHighQualityRenderingHints(g2);
			// The panel's own bounds moved to the origin, giving local coordinates for drawing.
			Rect2 bounds = new Rect2(getBounds()).setOrigin(Point2.ZERO);
			
			String name = FLRes.r.get("fl.preview");
			EntityClass ec = new EntityClass(getInspectorColor(), getInspectorSymbol(), getInspectorEdgeWeight(), getInspectorMilestone(), Boolean.valueOf(getInspectorShowName()), null, false, getInspectorName());
			// The label is the localized preview text, and the document's display theme is used so
			// the sample matches the diagram.
			EntityShape entityShape = new EntityShape(this, name, ec, mDocumentWindow.myDocument().getDisplayTheme());
			entityShape.setFrame(entityShape.frame().alignTo(bounds.inset(5.0), 10));
			entityShape.draw(g2, false);
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(100, 100);
		}
	}
	
	private PreviewPanel _previewPanel;
	
	private PreviewPanel getPreviewPanel() {
		if (_previewPanel == null) {
			_previewPanel = new PreviewPanel();
		}
		return _previewPanel;
	}

	/**
	 * Repaints only when an editor is active and uses the preview, which among the two editors
	 * shown is only ClassEditor.
	 */
	private void updatePreview() {
		if ((mActiveNodeEditor != null) && mActiveNodeEditor.inspectorUsesEntityPreview()) {
			getPreviewPanel().repaint();
		}
	}

	/**
	 * recordChanges must run while mNode still points to the previous node; swapping the order
	 * would write the old node's edits onto the new one. Example: rename class A in the field,
	 * then click class B, and A is renamed before B is loaded.
	 */
	void setNode(FLTreeNode<?> node) {
		if (!mIsUndoing) {
			recordChanges();
		}
		
		mNode = node;

		// Null and built-in nodes get a read-only view: every editing control is hidden, the
		// editor is cleared and only a heading is shown.
		if ((mNode == null) || (mNode.isBuiltIn())) {
			getEdgeWeightEditingPanel().setVisible(false);
			getPMEditingPanel().setVisible(false);
			getUDAEditingPanel().setVisible(false);
			getShowNameCheckBox().setVisible(false);
			getColorChooser().setVisible(false);
			getPreviewPanel().setVisible(false);
			getTopPanel().setVisible(false);
			getSymbolMenuButton().setVisible(false);
			
			mActiveNodeEditor = null;
			
			if (mNode == null) {
				setDialogLabel(null, FLRes.r.get("fl.nothing.selected"));
			} else {
				if (mNode instanceof FLClassNode) {
					setDialogLabel("Class-Locked.svg", FLRes.r.get("fl.class.builtin"));
				} else if (mNode instanceof FLDomainNode) {
					setDialogLabel("Domain-Locked.svg", FLRes.r.get("fl.domain.builtin"));
				} else {
					// FLClassNode and FLDomainNode are the only node types handled; any other type
					// fails here.
					throw new AssertionError("Unknown node type.");
				}
			}
		} else {
			if (mNode instanceof FLClassNode) {
				mActiveNodeEditor = mClassEditor;
				// install also fills the title field through the editor; the setText below then
				// sets it again from the node's own name.
				mClassEditor.install((FLClassNode)mNode);
				setDialogLabel("Class.svg", FLRes.r.get("fl.class.edit"));
			} else if (mNode instanceof FLDomainNode) {
				mActiveNodeEditor = mDomainEditor;
				mDomainEditor.install((FLDomainNode)mNode);
				setDialogLabel("Domain.svg", FLRes.r.get("fl.domain.edit"));
			} else {
				throw new AssertionError("Unknown node type.");
			}
			
			getTopPanel().setVisible(true);
			
			getTitleField().setText(mNode.getName());
			getTitleField().setEnabled(true);
			// Selecting the whole title lets typing replace the old name directly.
			getTitleField().selectAll();

			if (mActiveNodeEditor.inspectorUsesColorChooser()) {
				getColorChooser().setEnabled(true);
				getColorChooser().setVisible(true);
				Color color = mActiveNodeEditor.getColorForTreeNode(mNode).asColor();
				getColorChooser().setColor(color);
			} else {
				getColorChooser().setVisible(false);
			}
			if (mActiveNodeEditor.inspectorUsesSymbolChooser()) {
				getSymbolMenuButton().setEnabled(true);
				getSymbolMenuButton().setVisible(true);
				Symbol symbol = mActiveNodeEditor.getSymbolForTreeNode(mNode);
				getSymbolMenuButton().setSymbol(symbol);
			} else {
				getSymbolMenuButton().setVisible(false);
			}

			if (mActiveNodeEditor.inspectorUsesEdgeWeightEditor()) {
				getEdgeWeightEditingPanel().setVisible(true);
				double edgeWeight = mActiveNodeEditor.getEdgeWeightForTreeNode(mNode);
				setEdgeWeightControls(edgeWeight);
			} else {
				getEdgeWeightEditingPanel().setVisible(false);
			}
			
			// The project-management panel is shown if either the milestone or the resource
			// assignment control applies.
			boolean pmPanelUsed = false;
			if (mActiveNodeEditor.inspectorUsesMilestoneEditor()) {
				pmPanelUsed = true;
				getMilestoneCheckbox().setVisible(true);
				boolean milestone = mActiveNodeEditor.getMilestoneForTreeNode(mNode);
				setMilestoneControl(milestone);
			} else {
				getMilestoneCheckbox().setVisible(false);
			}
			
			if (mActiveNodeEditor.inspectorUsesResourceAssignmentEditor()) {
				pmPanelUsed = true;
				getResourceAssignmentComboBox().setVisible(true);
				Object resourceAssignment = mActiveNodeEditor.getResourceAssignmentForTreeNode(mNode);
				setResourceAssignmentControl(resourceAssignment);
			} else {
				getResourceAssignmentComboBox().setVisible(false);
			}
			
			getPMEditingPanel().setVisible(pmPanelUsed);
			
			// Likewise, the attribute panel is shown when either of its two controls applies.
			boolean udaPanelUsed = false;
			if (mActiveNodeEditor.inspectorUsesShowUserDefinedAttrsEditor()) {
				udaPanelUsed = true;
				getShowUDACheckbox().setVisible(true);
				boolean filterUDA = mActiveNodeEditor.getFilterUserDefinedAttrsForTreeNode(mNode);
				setShowUDAControl(filterUDA);
			} else {
				getShowUDACheckbox().setVisible(false);
			}
			
			if (mActiveNodeEditor.inspectorUsesUserDefinedAttrsEditor()) {
				udaPanelUsed = true;
				getUDATextField().setVisible(true);
				String udas = (String)mActiveNodeEditor.getUserDefinedAttrsForTreeNode(mNode);
				setUDATextField(udas);
			} else {
				getUDATextField().setVisible(false);
			}
			
			getUDAEditingPanel().setVisible(udaPanelUsed);

			if (mActiveNodeEditor.inspectorUsesShowNameEditor()) {
				getShowNameCheckBox().setVisible(true);
				boolean showName = mActiveNodeEditor.getShowNameForTreeNode(mNode);
				setShowNameControl(showName);
				updatePreview();
			} else {
				getShowNameCheckBox().setVisible(false);
			}
			
			if (mActiveNodeEditor.inspectorUsesEntityPreview()) {
				getPreviewPanel().setVisible(true);
				updatePreview();
			} else {
				getPreviewPanel().setVisible(false);
			}
		}
	}

	/**
	 * Called by the window listener; it runs the same commits as recordChanges.
	 */
	private void recordChangesAndEnd() {
		recordChanges();
	}

	/**
	 * Commits name, color, symbol, edge weight, milestone and show-name, writing only the values
	 * that differ from the node. Resource assignment, show-attributes and the attribute text are
	 * committed by their own listeners.
	 */
	private void recordChanges() {
		recordNameChange();
		recordColorChange();
		recordSymbolChanges();
		recordEdgeWeightChanges();
		recordMilestoneChanges();
		recordShowNameChanges();
	}

	/**
	 * True only for a selected node that is not built in; every record and preview method starts
	 * with this check.
	 */
	private boolean canEditNode() {
		return ((mNode != null) && !mNode.isBuiltIn());
	}

	/**
	 * Compares doubles exactly. Example: stored 0.5 and spinner 0.55 call setClassEdgeWeight(...,
	 * 0.55), while equal values write nothing. Domain nodes have no edge weight and are skipped.
	 */
	private void recordEdgeWeightChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				FLClassNode classNode = (FLClassNode)mNode;
				double nodeEdgeWeight = classNode.getEntityClass().getEdgeWeight();
				double inspectorEdgeWeight = getInspectorEdgeWeight();
				if (nodeEdgeWeight != inspectorEdgeWeight) {
					FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
					fldoc.setClassEdgeWeight(classNode.getEntityClass(), inspectorEdgeWeight);
					nodeChanged();
				}
			}
		}
	}
	
	/**
	 * Writes the show-name checkbox to the class only when it differs from the stored flag.
	 */
	private void recordShowNameChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				FLClassNode classNode = (FLClassNode)mNode;
				boolean nodeShowName = classNode.getEntityClass().getShowName();
				boolean inspectorShowName = getInspectorShowName();
				if (nodeShowName != inspectorShowName) {
					FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
					fldoc.setClassShowName(classNode.getEntityClass(), inspectorShowName);
					nodeChanged();
				}
			}
		}
	}

	/**
	 * Same pattern for the milestone flag; domain nodes are skipped.
	 */
	private void recordMilestoneChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				FLClassNode classNode = (FLClassNode)mNode;
				boolean nodeMilestone = classNode.getEntityClass().isMilestone();
				boolean inspectorMilestone = getInspectorMilestone();
				if (nodeMilestone != inspectorMilestone) {
					FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
					fldoc.setClassMilestone(classNode.getEntityClass(), inspectorMilestone);
					nodeChanged();
				}
			}
		}
	}
	
	/**
	 * Maps the combo index back to a ResourceAssignment and writes it only when ObjectUtils
	 * reports it differs from the class's current value.
	 */
	private void recordResourceAssignmentChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				FLClassNode classNode = (FLClassNode)mNode;
				ResourceAssignment nodeResourceAssignment = classNode.getEntityClass().getResourceAssignment();
				ResourceAssignment inspectorResourceAssignment = getInspectorResourceAssignment();
				if (ObjectUtils.different(nodeResourceAssignment, inspectorResourceAssignment)) {
					FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
					fldoc.setClassResourceAssignment(classNode.getEntityClass(), inspectorResourceAssignment);
					nodeChanged();
				}
			}
		}
	}
	
	/**
	 * Compares the show-attributes checkbox with the class's filter flag and writes that flag
	 * through setClassFilterUserDefinedAttrs.
	 */
	private void recordShowUDAChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				FLClassNode classNode = (FLClassNode)mNode;
				boolean nodeFilterUDA = classNode.getEntityClass().getFilterUserDefinedAttrs();
				boolean inspectorShowUDA = getInspectorShowUDA();
				if (nodeFilterUDA != inspectorShowUDA) {
					FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
					fldoc.setClassFilterUserDefinedAttrs(classNode.getEntityClass(), inspectorShowUDA);
					nodeChanged();
				}
			}
		}
	}
	
	/**
	 * Runs from the attribute field's focus loss and writes the raw field text, which is empty
	 * when the user cleared it.
	 */
	private void recordUDAChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				FLClassNode classNode = (FLClassNode)mNode;
				String nodeUserDefinedAttrs = (String)classNode.getEntityClass().getUserDefinedAttrs();
				String inspectorUserDefinedAttrs = getInspectorUserDefinedAttrs();
				if (ObjectUtils.different(nodeUserDefinedAttrs, inspectorUserDefinedAttrs)) {
					FLDocument fldoc = (FLDocument)mDocumentWindow.documentController().document();
					fldoc.setClassUserDefinedAttrs(classNode.getEntityClass(), inspectorUserDefinedAttrs);
					nodeChanged();
				}
			}
		}
	}

	/**
	 * Uses equals on the class's symbol, so the stored symbol must be non-null. Symbols chosen
	 * from the menu are committed at once by the button's action as well.
	 */
	private void recordSymbolChanges() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				final FLDocument document = (FLDocument)mDocumentWindow.documentController().document();
				final Symbol inspectorSymbol = getInspectorSymbol();
				final FLClassNode classNode = (FLClassNode)mNode;
				if (!classNode.getEntityClass().getSymbol().equals(inspectorSymbol)) {
					document.setClassSymbol(classNode.getEntityClass(), inspectorSymbol);
					nodeChanged();
				}
			}
		}
	}

	/**
	 * The class keeps its old color until this runs; while the user drags, previewColorChange only
	 * refreshes the views.
	 */
	private void recordColorChange() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				final FLDocument document = (FLDocument)mDocumentWindow.documentController().document();
				final ColorRGB inspectorColor = getInspectorColor();
				final FLClassNode classNode = (FLClassNode)mNode;
				if (!classNode.getEntityClass().getColor().equals(inspectorColor)) {
					document.setClassColor(classNode.getEntityClass(), inspectorColor);
					nodeChanged();
				}
			}
		}
	}

	/**
	 * Writes nothing to the document; it only repaints the preview and re-renders the tree row
	 * during a drag.
	 */
	private void previewColorChange() {
		if (canEditNode()) {
			if (mNode instanceof FLClassNode) {
				nodeChanged();
			}
		}
	}

	/**
	 * Trims the text and, if anything is left, writes the trimmed text back and asks the document
	 * to rename. The repaint and refresh happen only when the document reports a change. Example:
	 * "  Task  " becomes "Task". Blank text reverts the field to the stored name.
	 */
	private void recordNameChange() {
		if (canEditNode()) {
			String name = getTitleField().getText().trim();
			if (name.length() > 0) {
				getTitleField().setText(name);
				
				FLDocument document = (FLDocument)mDocumentWindow.documentController().document();
				boolean changed = false;
				if (mNode instanceof FLClassNode) {
					changed = document.setClassName(((FLClassNode)mNode).getEntityClass(), name);
				} else if (mNode instanceof FLDomainNode) {
					changed = document.setDomainName(((FLDomainNode)mNode).getDomain(), name);
				}
				if (changed) {
					mTree.repaint();
					nodeChanged();
				}
			} else {
				if (mNode instanceof FLClassNode) {
					EntityClass entityClass = ((FLClassNode)mNode).getEntityClass();
					getTitleField().setText(entityClass.getName());
				} else if (mNode instanceof FLDomainNode) {
					Domain domain = ((FLDomainNode)mNode).getDomain();
					getTitleField().setText(domain.getName());
				}
			}
		}
	}

	/**
	 * Converts the chooser's AWT color to a ColorRGB so it can be compared with the class color.
	 */
	private ColorRGB getInspectorColor() {
		return new ColorRGB(getColorChooser().getColor());
	}

	private String getInspectorName() {
		return getTitleField().getText();
	}

	private Symbol getInspectorSymbol() {
		return getSymbolMenuButton().getSymbol();
	}

	private double getInspectorEdgeWeight() {
		return getEdgeWeightSpinner().getValue();
	}

	private boolean getInspectorMilestone() {
		return getMilestoneCheckbox().isSelected();
	}

	/**
	 * Reads the field directly, so the combo box must already exist, which the constructor
	 * ensures. Index -1 (no selection) falls back to fixed effort, as index 0 does.
	 */
	private ResourceAssignment getInspectorResourceAssignment() {
		int selection = _resourceAssignmentComboBox.getSelectedIndex();
		
		ResourceAssignment resourceAssignment = ResourceAssignment.ASSIGN_FIXED_EFFORT;
		if (selection == 1) {
			resourceAssignment = ResourceAssignment.ASSIGN_FIXED_DURATION;
		} else if (selection == 2) {
			resourceAssignment = ResourceAssignment.ASSIGN_FIXED_UNITS;
		}
		return resourceAssignment;
	}
	
	private boolean getInspectorShowUDA() {
		return getShowUDACheckbox().isSelected();
	}

	private String getInspectorUserDefinedAttrs() {
		return getUDATextField().getText();
	}

	private boolean getInspectorShowName() {
		return getShowNameCheckBox().isSelected();
	}

	/**
	 * Refreshes the preview and tells the model the row changed, so the tree re-renders and
	 * re-sizes it.
	 */
	private void nodeChanged() {
		if (mNode != null) {
			updatePreview();
			
			DefaultTreeModel model = (DefaultTreeModel)mTree.getModel();
			model.nodeChanged(mNode);
		}
	}

	private static final FLTimeIntervalFormat flTimeFormat = new FLTimeIntervalFormat(12);

	@SuppressWarnings("unused")
	private Object parseEffort(JTextField effortField) {
		Workweek standardWorkweek = (Workweek)mDocumentWindow.myDocument().getStandardWorkweek();
		FLTimeInterval effort = new FLTimeInterval(standardWorkweek.getHoursPerDayInSeconds());
		try {
			effort = new FLTimeInterval((int)flTimeFormat.parse(effortField.getText(), standardWorkweek.getHoursPerDay()));
		} catch (Exception e) {
		}
		
		return effort;
	}

	/**
	 * Domains expose only their name: every inspectorUses flag is false, and none of the value
	 * getters are overridden.
	 */
	@SuppressWarnings("unused")
	private class DomainEditor extends NodeEditor<FLDomainNode> {
		@Override
		protected String getTitleFromTreeNode() {
			return getNode().getDomain().getName();
		}
		
		@Override
		boolean inspectorUsesColorChooser() {
			return false;
		}
		
		@Override
		boolean inspectorUsesSymbolChooser() {
			return false;
		}
		
		@Override
		boolean inspectorUsesEntityPreview() {
			return false;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesEdgeWeightEditor() {
			return false;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesMilestoneEditor() {
			return false;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesShowNameEditor() {
			return false;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesResourceAssignmentEditor() {
			return false;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesShowUserDefinedAttrsEditor() {
			return false;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesUserDefinedAttrsEditor() {
			return false;
		}
	}

	/**
	 * Classes use every control. Each getter casts the node to FLClassNode and reads its
	 * EntityClass, so passing another node type throws ClassCastException.
	 */
	@SuppressWarnings("unused")
	private class ClassEditor extends NodeEditor<FLClassNode> {
		@Override
		protected String getTitleFromTreeNode() {
			return getNode().getEntityClass().getName();
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesColorChooser() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesSymbolChooser() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesEntityPreview() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesEdgeWeightEditor() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesMilestoneEditor() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesShowNameEditor() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesResourceAssignmentEditor() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesShowUserDefinedAttrsEditor() {
			return true;
		}
		
		@SuppressWarnings("static-method")
		@Override
		boolean inspectorUsesUserDefinedAttrsEditor() {
			return true;
		}
		
		@Override
		ColorRGB getColorForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getColor();
		}

		@Override
		Symbol getSymbolForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getSymbol();
		}

		@Override
		double getEdgeWeightForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getEdgeWeight();
		}

		@Override
		Object getResourceAssignmentForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getResourceAssignment();
		}
		
		@Override
		boolean getMilestoneForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().isMilestone();
		}
		
		@Override
		boolean getShowNameForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getShowName();
		}
		
		@Override
		boolean getFilterUserDefinedAttrsForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getFilterUserDefinedAttrs();
		}
		
		@Override
		Object getUserDefinedAttrsForTreeNode(FLTreeNode<?> node) {
			return ((FLClassNode)node).getEntityClass().getUserDefinedAttrs();
		}
		
		@Override
		protected void syncColorChooserToTreeNode() {
			// The outer class is named explicitly to call the dialog's lazy getter from inside the
			// editor.
			FLInspectorDialog.this.getColorChooser().setColor(getColorForTreeNode(getNode()).asColor());
		}
		
		@Override
		protected void syncSymbolChooserToTreeNode() {
			getSymbolMenuButton().setSymbol(getSymbolForTreeNode(getNode()));
		}
		
		@Override
		protected void syncEdgeWeightToTreeNode() {
			double edgeWeight = getEdgeWeightForTreeNode(getNode());
			setEdgeWeightControls(edgeWeight);
		}
	}

	/**
	 * Holds the node set by install. The default getters and sync methods throw AssertionError, so
	 * calling one whose inspectorUses flag is false fails at once instead of returning a made-up
	 * value.
	 */
	private abstract class NodeEditor<N extends FLTreeNode<?>> {
		private N node;

		protected N getNode() {
			return node;
		}

		/**
		 * The node is stored before the title is synced, because getTitleFromTreeNode reads it
		 * through getNode.
		 */
		protected void install(N n) {
			this.node = n;
			syncTitleFieldToTreeNode();
		}

		private void syncTitleFieldToTreeNode() {
			FLInspectorDialog.this.getTitleField().setText(getTitleFromTreeNode());
		}

		protected void syncColorChooserToTreeNode() {
			throw new AssertionError();
		}

		protected void syncSymbolChooserToTreeNode() {
			throw new AssertionError();
		}

		protected void syncEdgeWeightToTreeNode() {
			throw new AssertionError();
		}

		protected abstract String getTitleFromTreeNode();

		@SuppressWarnings("static-method")
		abstract boolean inspectorUsesColorChooser();
		
		@SuppressWarnings({ "static-method", "unused" })
		ColorRGB getColorForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}
		
		@SuppressWarnings("static-method")
		abstract boolean inspectorUsesSymbolChooser();
		
		@SuppressWarnings({ "static-method", "unused" })
		Symbol getSymbolForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}
		
		abstract boolean inspectorUsesEdgeWeightEditor();
		
		@SuppressWarnings({ "static-method", "unused" })
		double getEdgeWeightForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}
		
		abstract boolean inspectorUsesMilestoneEditor();
		
		@SuppressWarnings({ "static-method", "unused" })
		boolean getMilestoneForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}
		
		abstract boolean inspectorUsesResourceAssignmentEditor();
		
		@SuppressWarnings({ "static-method", "unused" })
		Object getResourceAssignmentForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}

		abstract boolean inspectorUsesShowUserDefinedAttrsEditor();
		
		@SuppressWarnings({ "static-method", "unused" })
		boolean getFilterUserDefinedAttrsForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}
		
		abstract boolean inspectorUsesUserDefinedAttrsEditor();
		
		abstract boolean inspectorUsesShowNameEditor();
		
		@SuppressWarnings({ "static-method", "unused" })
		boolean getShowNameForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}
		
		@SuppressWarnings({ "static-method", "unused" })
		Object getUserDefinedAttrsForTreeNode(FLTreeNode<?> node) {
			throw new AssertionError();
		}

		@SuppressWarnings("static-method")
		abstract boolean inspectorUsesEntityPreview();
	}
	
	/**
	 * Validates a time-interval text field. Document edits set the changed flag; Enter or focus
	 * loss then parses the text against the standard workweek's hours per day and rewrites it in
	 * the canonical form, or restores the last good text and beeps. Alt+Up and Alt+Down step the
	 * value by one day.
	 */
	class EffortListener implements ActionListener, FocusListener, DocumentListener, KeyListener {
		JTextField field;
		String lastText;
		boolean changed;
		
		public EffortListener(JTextField jtf) {
			field = jtf;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			processAction(false);
		}
		
		@Override
		public void focusGained(FocusEvent e) {
			// Snapshots the text on entry, giving a restore point if later input fails to parse.
			lastText = field.getText();
			changed = false;
		}
		
		@Override
		public void focusLost(FocusEvent e) {
			processAction(true);
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			processUpdate();
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			processUpdate();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			processUpdate();
		}
		
		@Override
		public void keyTyped(KeyEvent e) {
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
		}
		
		@Override
		public void keyReleased(KeyEvent e) {
			// Only key releases with Alt held are handled; other keys pass through untouched.
			if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK) {
				try {
					double time = parse();
					int key = e.getKeyCode();
					boolean edited = false;
					Workweek workweek = (Workweek)mDocumentWindow.myDocument().getStandardWorkweek();
					if (key == KeyEvent.VK_UP) {
						time = FLTimeInterval.addDays(time, 1, workweek.getHoursPerDay());
						edited = true;
					} else if (key == KeyEvent.VK_DOWN) {
						double newTime = FLTimeInterval.addDays(time, -1, workweek.getHoursPerDay());
						// A step below zero is refused with a beep. Example: a value of less than
						// one day minus one day gives a negative result, so the text stays as it
						// was.
						if (newTime >= 0) {
							time = newTime;
							edited = true;
						} else {
							edited = false;
							Toolkit.getDefaultToolkit().beep();
						}
					}
					if (edited) {
						// This setText fires document events that set changed, so the next Enter
						// or focus loss reformats the value again.
						field.setText(flTimeFormat.format((long)time, workweek.getHoursPerDay()));
					}
				} catch (Exception ex) {
					// Any parse failure restores the text captured on focus gain.
					field.setText(lastText);
					Toolkit.getDefaultToolkit().beep();
				}
			}
		}

		private void processAction(boolean lostFocus) {
			// Nothing is done unless the document was edited since the last commit.
			if (!changed) {
				return;
			}
			try {
				double value = parse();
				// Negative durations are rejected: the field is restored and the user hears a
				// beep.
				if (value >= 0) {
					Workweek workweek = (Workweek)mDocumentWindow.myDocument().getStandardWorkweek();
					lastText = flTimeFormat.format((long)value, workweek.getHoursPerDay());
					field.setText(lastText);
				} else {
					field.setText(lastText);
					Toolkit.getDefaultToolkit().beep();
				}
			} catch (Exception ex) {
				field.setText(lastText);
				Toolkit.getDefaultToolkit().beep();
			}
			// The flag is cleared last because the setText calls above fire document events that
			// set it to true again.
			changed = false;
		}

		private void processUpdate() {
			changed = true;
		}

		/**
		 * Parses with the shared formatter and the standard workweek's hours per day; malformed
		 * text throws FLTimeIntervalFormatException to the caller.
		 */
		private double parse() throws FLTimeIntervalFormat.FLTimeIntervalFormatException {
			Workweek workweek = (Workweek)mDocumentWindow.myDocument().getStandardWorkweek();
			return flTimeFormat.parse(field.getText(), workweek.getHoursPerDay());
		}
	}
}
