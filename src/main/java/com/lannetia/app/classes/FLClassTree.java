/*
 * Shows the document's domains as the top-level rows of a Swing tree, with each domain's entity
 * classes beneath them, and turns user gestures on those rows into document changes. A
 * DefaultTreeModel wraps an FLRootNode. The tree's add, remove, hide and show helpers call the
 * undoable node methods, fire the matching model event and return the resulting UndoableEdit.
 * Popup menus, double clicks, the delete keys and drag-and-drop within the tree all route through
 * FLClassOperations or the document. Two notification observers keep the tree in step: one selects
 * the affected node when a class changes, the other swaps in a per-document cached root and
 * expansion state when the window's selected document changes.
 */
package com.lannetia.app.classes;

import com.lorrerel.app.EditMenu;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.DynamicResAction;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.ui.SmartTreeNode;
import com.lorrerel.ui.TransferComponent;
import com.lorrerel.ui.UndoableTreeNode;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLPreferenceData;
import com.lannetia.app.FLRes;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoableEdit;

import org.jetbrains.annotations.Nullable;

public class FLClassTree extends JTree implements TransferComponent, Autoscroll
{
  /**
   * Only these modifier bits are kept when reading a double click, so mouse-button bits in
   * getModifiersEx cannot spoil an exact match against a single modifier such as Alt.
   */
  private static final int KEYBOARD_MODIFIERS =
      InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK
          | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
  /**
   * Keys under which the root node and the per-domain expansion flags are cached on a document, so
   * that switching back to it restores the same tree; deleteCachedData clears both.
   */
  private final static String FLCLASSTREE_KEY = "FLCLASSTREE";
  private final static String FLCLASSTREE_STATE_KEY = "FLCLASSTREE_STATE";
  private static ResourceBundle bndl = FLRes.r.getBundle();
  /**
   * The tree that recognised the most recent drag gesture, shared by all instances; the drop
   * listener compares against it so that only drags begun in this same tree are accepted.
   */
  private static FLClassTree sDragSource;
  /**
   * Extended modifiers of the current drag, taken from the triggering event and updated whenever
   * the user changes the drop action mid-drag; read through lastModifiers.
   */
  private static int sLastModifiers;

  private final FLDocumentWindow mDocumentWindow;
  private FLRootNode mRootNode;
  private DefaultTreeModel mTreeModel;
  private FLClassOperations mClassOperations;
  private FLInspectorDialog mNodeEditor;
  private FLClassTreeRenderer mRenderer;
  private FLDocument mDocument;
  /**
   * Read in the constructor before anything changes the row height; setGestureTableMode always
   * computes from this base, so repeated calls do not add up.
   */
  private int mDefaultRowHeight;
  /**
   * Kept in a field so the document-change observer can remove it from the old document and add it
   * again for the new one.
   */
  private NotificationObserver mClassChangeObserver;

  // hide tooltips while a popup menu is showing
  private static final PopupMenuListener sPopupMenuListener = new PopupMenuListener()
  {
    public void popupMenuCanceled(PopupMenuEvent pME)
    {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent pME)
    {
      ToolTipManager.sharedInstance().setEnabled(true);
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent pME)
    {
      ToolTipManager.sharedInstance().setEnabled(false);
    }
  };

  // fields for dynamic class menu
  private JPopupMenu mEntityMenu;
  private JPopupMenu mDomainMenu;
  /**
   * The node the most recently opened popup belongs to, shared by both menus. Their handlers run
   * later, after the tree may have changed, so each one checks that the node is still attached
   * before acting.
   */
  private FLTreeNode mEntityMenuNode;

  // Autoscroll
  private static final int sAutoscrollMargin = 20;


  /**
   * Builds the model from the window's current document, expands the visible domains that hold at
   * least one entity's class, and installs the listeners. Editability is read once here. The mouse
   * listener is always added but gates its edits on that value, while the drag, drop, selection,
   * key and focus listeners are added only when the application is editable.
   */
  public FLClassTree(FLDocumentWindow window, FLClassOperations classOperations)
  {
    boolean toolEditable = FLApplication.myApp().isEditable();

    // Captured before any other setup, while the row height is still the JTree default.
    mDefaultRowHeight = getRowHeight();

    mDocumentWindow = window;
    mDocument = (FLDocument) mDocumentWindow.documentController().document();

    mRootNode = new FLRootNode(mDocument);
    mTreeModel = new DefaultTreeModel(mRootNode);
    mClassOperations = classOperations;
    setModel(mTreeModel);

    // register the tree with the tooltip manager
    ToolTipManager.sharedInstance().registerComponent(this);

    // go through the domains in reverse order, expanding all visible ones
    // that are currently in use by a class
    Set<Domain> usedDomains = findUsedDomains();
    // Rows are visited from the bottom up. Every domain starts collapsed, so expanding a row only
    // shifts the rows below it, and the row numbers still to be visited stay valid.
    for (int index = mRootNode.getChildCount(); index > 0; index--)
    {
      expandRowIfUsed(index, usedDomains);
    }

    // With the root hidden and given no handle, the domains form the top level of the tree.
    setShowsRootHandles(false);
    setRootVisible(false);
    // a single click toggles the open status of a node
    setToggleClickCount(1);

    mRenderer = new FLClassTreeRenderer();
    setCellRenderer(mRenderer);
    setOpaque(true);

    // allow only one selected node at a time
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // Double clicks act only on class nodes, and they use the current selection rather than the
    // click point.
    addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          FLTreeNode node = getSelectedObject();
          if (node instanceof FLClassNode)
          {
            FLClassNode classNode = (FLClassNode) node;
            // The comparison is exact, so combinations fall through to the default action. Alt
            // alone takes the alternate action and Shift alone selects entities, while Alt+Shift,
            // Ctrl alone or no modifier all add an entity when editable.
            int visibleCmd = e.getModifiersEx() & KEYBOARD_MODIFIERS;
            if (visibleCmd == InputEvent.ALT_DOWN_MASK)
            {
              if (toolEditable)
                doAlternateAction(classNode);
            }
            else if (visibleCmd == InputEvent.SHIFT_DOWN_MASK)
            { // select all entities of the class
              myDocument().setSelection(classNode.getEntityClass());
            }
            else
            { // default action
              if (toolEditable)
                doAction();
            }
          }
        }
      }
    });
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // set up the remaining listeners only if it's editable, otherwise no modification
    if (toolEditable)
    {
      // stub gesture listener
      DragGestureListener dragGestureListener = new DragGestureListener()
      {
        // This gesture listener does not start a transfer itself. It only clears the window
        // warning and records which tree and which modifiers the drag began with, for the drop
        // listener and for lastModifiers.
        public void dragGestureRecognized(DragGestureEvent event)
        {
          mDocumentWindow.clearWarning();
          sDragSource = FLClassTree.this;
          sLastModifiers = event.getTriggerEvent().getModifiersEx();
        }
      };
      // activate drag
      setDragEnabled(true);

      // set up the tree as a drag source
      DragSource dragSource = DragSource.getDefaultDragSource();
      // The recognizer reports gestures for both copy and move actions; the listener added next
      // keeps sLastModifiers current when the user switches between them.
      dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, dragGestureListener);
      dragSource.addDragSourceListener(new DragSourceAdapter()
      {
        public void dropActionChanged(DragSourceDragEvent e)
        {
          sLastModifiers = e.getGestureModifiersEx();
        }
      });
      // make sure the tree auto-expands when new nodes are added
      getModel().addTreeModelListener(makeAutoExpander());
      setupTreeAsDropTarget();

      TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
      {
        // drag stays enabled until the first entity node has been selected
        private boolean kludge = true;

        // Once a class node has been selected the flag stays false. From the next change on, drag
        // follows the selection: it is on for any class node and for domains that are not built
        // in, and off for built-in domains and for an empty selection.
        public void valueChanged(TreeSelectionEvent e)
        {
          if (kludge)
          {
            kludge = getSelectedEntityNode() == null;
            setDragEnabled(true);
          }
          else
          {
            // Allow dragging entity classes and domains that are not built in
            setDragEnabled(getSelectedEntityNode() != null ||
                getSelectedDomainNode() != null && !getSelectedDomainNode().isBuiltIn());
          }
          // Lets the Edit menu recheck its clipboard actions against this tree after every
          // selection change, whichever branch ran.
          EditMenu.adjustClipboardActions(FLClassTree.this);
        }
      };
      getSelectionModel().addTreeSelectionListener(treeSelectionListener);

      addKeyListener(new KeyAdapter()
      {
        public void keyReleased(KeyEvent e)
        {
          int keyCode = e.getKeyCode();
          // Either key runs the window's delete-selected-domain-or-class action, and only while
          // that action is enabled. The action runs on key release, not on key press.
          if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE)
          {
            DynamicResAction action = mDocumentWindow.getActions().getDeleteSelectedDomainClassButtonAction();
            if (action.isEnabled())
              action.actionPerformed(new ActionEvent(mDocumentWindow, 0, ""));
          }
        }
      });
      addFocusListener(new FocusAdapter()
      {
        public void focusGained(FocusEvent focusEvent)
        {
          // Only a permanent focus gain refreshes the Edit menu's clipboard actions.
          if (!focusEvent.isTemporary())
          {
            EditMenu.adjustClipboardActions(FLClassTree.this);
          }
        }
      });
    } // toolEditable
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    setupClassChangeListener();
    // These two observers are installed whether or not the application is editable, so the tree
    // still follows class changes and document switches in read-only mode.
    setupSelectedDocumentChangeListener();
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // Supports cut on domain classes (but not copy or paste)
  public boolean canCut()
  {
    // Cut needs keyboard focus on the tree and a selected node that is not built in; copy and
    // paste are never offered.
    FLTreeNode node = getSelectedObject();
    return hasFocus() && node != null && !node.isBuiltIn();
  }

  public boolean canCopy()
  {
    return false;
  }

  public boolean canPaste()
  {
    return false;
  }

  /**
   * Delegates to the document's selection delete, so what is removed is the document selection,
   * passed the caller's event type.
   */
  public void clear(int eventType)
  {
    ((FLDocument) mDocumentWindow.documentController().document()).deleteSelection(eventType);
  }

  /**
   * Picks the menu from the node nearest the mouse, not from the selection. Class nodes get the
   * class menu and every other node gets the domain menu. With the mouse outside the tree no menu
   * is shown.
   */
  public JPopupMenu getComponentPopupMenu()
  {
    JPopupMenu result = null;
    Point mousePoint = getMousePosition();
    if (mousePoint == null)
      return null;

    FLTreeNode node = null;
    // getClosestPathForLocation returns the nearest row even when the point lies below the last
    // row, so right-clicking empty space still opens a menu for that row.
    TreePath path = getClosestPathForLocation(mousePoint.x, mousePoint.y);
    if (path != null)
      node = (FLTreeNode) path.getLastPathComponent();

    if (node != null)
    {
      if (node instanceof FLClassNode)
        result = getClassPopupMenu(node);
      else
        result = getDomainPopupMenu(node);
    }
    return result;
  }

  /**
   * A node that delete or undo has taken out of its domain has a null parent, or is no longer
   * found among its parent's children, and the menu action is then dropped. The cast assumes that
   * the remembered node's parent is a domain node.
   */
  private boolean validateEntityMenuNode()
  {
    // guards against the node having been removed while the popup was open
    FLDomainNode parent = (FLDomainNode) mEntityMenuNode.getParent();
    return parent != null && parent.getIndex(mEntityMenuNode) != -1;
  }

  // dynamic class menu
  private JPopupMenu getClassPopupMenu(FLTreeNode node)
  {
    // Items are addressed by position further down: 0 change selection, 1 select all, 2 the
    // separator, 3 inspect, 4 duplicate, 5 delete. Inserting or reordering items here means
    // updating those indices.
    mEntityMenuNode = node;
    if (mEntityMenu == null)
    {
      mEntityMenu = new RPopupMenu();
      mEntityMenu.addPopupMenuListener(sPopupMenuListener);

      // Created with empty text because the label names the node and is filled in each time the
      // menu opens.
      RMenuItem replaceFocusOp = new RMenuItem("", true);
      replaceFocusOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Does nothing when the document selection is empty, as well as when the node has gone.
          if (!myDocument().selection().isEmpty() && validateEntityMenuNode())
          {
            myDocument().setSelectionEntityClass(((FLClassNode) mEntityMenuNode).getEntityClass());
          }
        }
      });
      mEntityMenu.add(replaceFocusOp);

      RMenuItem selectAllOp = new RMenuItem("", true);
      selectAllOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (validateEntityMenuNode())
          {
            myDocument().setSelection(((FLClassNode) mEntityMenuNode).getEntityClass());
          }
        }
      });
      mEntityMenu.add(selectAllOp);
      mEntityMenu.addSeparator();

      RMenuItem inspectOp = new RMenuItem(bndl.getString("fl.domainclass.inspect.class.0"), true);
      inspectOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (validateEntityMenuNode())
            launchNodeEditor(mEntityMenuNode);
        }
      });
      mEntityMenu.add(inspectOp);

      RMenuItem duplicateClassOp = new RMenuItem(bndl.getString("fl.domainclass.duplicate.class.0"), true);
      duplicateClassOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (validateEntityMenuNode())
            mClassOperations.duplicateSelectedClass((FLClassNode) mEntityMenuNode, true);
        }
      });
      mEntityMenu.add(duplicateClassOp);

      RMenuItem deleteClassOp = new RMenuItem(bndl.getString("fl.domainclass.delete.class.0"), true);
      deleteClassOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (validateEntityMenuNode())
            mClassOperations.deleteSelectedClass((FLClassNode) mEntityMenuNode);
        }
      });
      mEntityMenu.add(deleteClassOp);
    }

    // Editability is read again on every opening, not taken from the value the constructor
    // captured.
    boolean toolEditable = FLApplication.myApp().isEditable();
    FLClassNode classNode = (FLClassNode) node;
    String replaceFocusText = FLRes.r.get("fl.domainclass.change.selected.entities.to.class.0", node.getName());
    RMenuItem item = (RMenuItem) mEntityMenu.getComponent(0);
    item.setText(replaceFocusText);
    // Changing the selected entities needs an editable application and an entity in the document
    // selection. Select all (item 1) is never disabled here, and built-in classes cannot be
    // inspected, duplicated or deleted.
    item.setEnabled(toolEditable && myDocument().entityInSelection());

    String selectAllText = FLRes.r.get("fl.domainclass.select.all.entities.of.class.0", node.getName());
    item = (RMenuItem) mEntityMenu.getComponent(1);
    item.setText(selectAllText);

    String inspectText = FLRes.r.get("fl.domainclass.inspect.class.0", node.getName());
    item = (RMenuItem) mEntityMenu.getComponent(3);
    item.setText(inspectText);
    item.setEnabled(!classNode.isBuiltIn() && toolEditable);

    String duplicateClassText = FLRes.r.get("fl.domainclass.duplicate.class.0", node.getName());
    item = (RMenuItem) mEntityMenu.getComponent(4);
    item.setText(duplicateClassText);
    item.setEnabled(!classNode.isBuiltIn() && toolEditable);

    String deleteClassText = FLRes.r.get("fl.domainclass.delete.class.0", node.getName());
    item = (RMenuItem) mEntityMenu.getComponent(5);
    item.setText(deleteClassText);
    item.setEnabled(!classNode.isBuiltIn() && toolEditable);
    return mEntityMenu;
  }

  // dynamic domain menu
  private JPopupMenu getDomainPopupMenu(final FLTreeNode node)
  {
    final FLApplication application = FLApplication.myApp();
    mEntityMenuNode = node;
    // Item positions are 0 inspect, 1 duplicate, 2 delete, 3 export and 4 hide; the relabelling
    // below depends on this order.
    if (mDomainMenu == null)
    {
      mDomainMenu = new RPopupMenu();
      mDomainMenu.addPopupMenuListener(sPopupMenuListener);

      // inspect
      RMenuItem inspectDomainOp = new RMenuItem(bndl.getString("fl.domainclass.inspect.domain.0"), true);
      inspectDomainOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The node must still be a direct child of the current root. This test also fails after
          // a document switch has replaced mRootNode.
          if (mRootNode.getIndex(mEntityMenuNode) != -1)
            launchNodeEditor(mEntityMenuNode);
        }
      });
      mDomainMenu.add(inspectDomainOp);

      // duplicate domain
      RMenuItem duplicateDomainOp = new RMenuItem(bndl.getString("fl.domainclass.duplicate.domain.0"), true);
      duplicateDomainOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (mRootNode.getIndex(mEntityMenuNode) != -1)
            mClassOperations.duplicateSelectedDomain((FLDomainNode) mEntityMenuNode);
        }
      });
      mDomainMenu.add(duplicateDomainOp);

      // delete
      RMenuItem deleteDomainOp = new RMenuItem(bndl.getString("fl.domainclass.delete.domain.0"), true);
      deleteDomainOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (mRootNode.getIndex(mEntityMenuNode) != -1)
            mClassOperations.deleteSelectedDomain(((FLDomainNode) mEntityMenuNode), true);
        }
      });
      mDomainMenu.add(deleteDomainOp);

      // export
      RMenuItem exportDomainOp = new RMenuItem(bndl.getString("fl.domainclass.export.domain.0"), true);
      exportDomainOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (mRootNode.getIndex(mEntityMenuNode) != -1)
            mClassOperations.exportDomain(((FLDomainNode) mEntityMenuNode));
        }
      });
      mDomainMenu.add(exportDomainOp);

      // hide
      RMenuItem hideDomainOp = new RMenuItem(bndl.getString("fl.domainclass.hide.domain.0"), true);
      hideDomainOp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (mRootNode.getIndex(mEntityMenuNode) != -1)
            mClassOperations.hideDomain(((FLDomainNode) mEntityMenuNode));
        }
      });
      mDomainMenu.add(hideDomainOp);
    }
    FLDomainNode domainNode = (FLDomainNode) node;
    String domainName = node.getName();

    // inspect
    String inspectDomainText = FLRes.r.get("fl.domainclass.inspect.domain.0", domainName);
    RMenuItem item = (RMenuItem) mDomainMenu.getComponent(0);
    item.setText(inspectDomainText);
    // Built-in domains can still be duplicated and hidden, but they cannot be inspected, deleted
    // or exported.
    item.setEnabled(!domainNode.isBuiltIn() && application.isEditable());

    // duplicate domain
    String duplicateDomainText = FLRes.r.get("fl.domainclass.duplicate.domain.0", domainName);
    item = (RMenuItem) mDomainMenu.getComponent(1);
    item.setText(duplicateDomainText);
    item.setEnabled(application.isEditable());

    // delete
    String deleteDomainText = FLRes.r.get("fl.domainclass.delete.domain.0", domainName);
    item = (RMenuItem) mDomainMenu.getComponent(2);
    item.setText(deleteDomainText);
    item.setEnabled(!domainNode.isBuiltIn() && application.isEditable());

    // export
    String exportText = FLRes.r.get("fl.domainclass.export.domain.0", domainName);
    item = (RMenuItem) mDomainMenu.getComponent(3);
    item.setText(exportText);
    item.setEnabled(!domainNode.isBuiltIn() && application.isEditable());

    // hide
    String hideDomainText = FLRes.r.get("fl.domainclass.hide.domain.0", domainName);
    item = (RMenuItem) mDomainMenu.getComponent(4);
    item.setText(hideDomainText);
    item.setEnabled(application.isEditable());

    return mDomainMenu;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////

  private void expandRowIfUsed(int rowIndex, Set<Domain> usedDomains)
  {
    // Assumes that the given row holds a domain node, which holds for every row while all domains
    // are collapsed.
    FLTreeNode node = getNodeForRow(rowIndex);
    assert node instanceof FLDomainNode;

    if (usedDomains.contains(((FLDomainNode) node).getObject()))
      expandRow(rowIndex);
  }

  /**
   * Collects the visible domains that contain the class of at least one entity in the graph.
   * Domains move from a candidate set to the used set as the entities are scanned, and the scan
   * stops early once no candidates remain. With no visible domains or no entities the result is
   * empty.
   */
  private Set<Domain> findUsedDomains()
  {
    FLDocument document = (FLDocument) mDocumentWindow.documentController().document();

    // To start, all the visible domains are in the unused set
    List<Domain> visibleDomains = document.getDomainManager().visibleDomains();
    Set<Domain> nuDomainList = new HashSet<Domain>(visibleDomains);

    Iterable<Vertex> entityArray = document.graph().entities();
    Set<Domain> usedDomains = new HashSet<Domain>();

    // Example: with visible domains A and B and entities whose classes lie in A, A and B, the
    // first entity moves A across and the second is skipped by the used-set check. The third moves
    // B across, which empties the candidate set and returns at once.
    for (Vertex e : entityArray)
    {
      EID eid = e.eid();
      EntityClass ec = document.getEntityClass(eid);

      // Skip classes whose domain is already in the used set
      boolean usedDomain = false;
      // Checking the used domains first saves searching the candidates again for every entity of a
      // class already accounted for.
      for (Domain domain : usedDomains)
      {
        if (domain.classes().contains(ec))
        {
          usedDomain = true; // already used
          break; // no iteration necessary
        }
      }

      // Check if class is part of unused domain, if found, move to used set
      if (!usedDomain)
      {
        Iterator<Domain> domains = nuDomainList.iterator();
        while (domains.hasNext())
        {
          Domain domain = domains.next();
          // Only the first candidate met in the set's iteration order is moved. If a class is
          // listed in two candidate domains, later entities of that class are then skipped by the
          // check above, so the second domain is not marked because of this class.
          if (domain.classes().contains(ec))
          {
            usedDomains.add(domain); // add used
            domains.remove(); // remove from unused set

            // If class is found in the last remaining domain, quit
            if (nuDomainList.isEmpty())
            {
              return usedDomains;
            }
            break;
          }
        }
      }
    }
    return usedDomains;
  }

  private void setupClassChangeListener()
  {
    // make sure tree updates if there's an undo
    mClassChangeObserver = new NotificationObserver()
    {
      public void observeNotification(Notification notification)
      {
        // The user info is matched against node objects by identity, so only the very object held
        // by a domain or class node is found.
        Object object = notification.userInfo();

        FLTreeNode node = findNodeForClass(object);
        if (node != null)
          setTreeSelectionDuringUndo(node);
      }
    };
    // Registered against the document at construction; the document-change observer moves this
    // registration to each newly selected document.
    NotificationCenter.defaultCenter().addObserver(mClassChangeObserver, "CLASS_CHANGED", mDocument, false);
  }

  private void setupSelectedDocumentChangeListener()
  {
    // Runs when the window switches documents. The current root and the expansion flags are cached
    // on the old document. The new document's cached root is then reused if present; otherwise a
    // fresh root is built and the domains in use are expanded. The class-change observer is
    // detached first and reattached last, so it listens to the document whose tree is shown.
    NotificationObserver obs = new NotificationObserver()
    {
      public void observeNotification(Notification notification)
      {
        // remove the class change listener
        NotificationCenter.defaultCenter().removeObserver(mClassChangeObserver, "CLASS_CHANGED",
            mDocument);

        // Save old tree data
        mDocument.putCachedDisplayObject(FLCLASSTREE_KEY, mRootNode);
        // One flag per domain, in domain order. Rows are scanned top to bottom and c advances only
        // on domain rows, skipping the class rows of expanded domains. Example: rows A, A1, A2, B
        // with A expanded give {true, false}.
        boolean[] nodeState = new boolean[mRootNode.getChildCount()];
        int numRows = getRowCount();
        for (int i = 0, c = 0; i < numRows; i++)
        {
          if (getNodeForRow(i) instanceof FLDomainNode)
            nodeState[c++] = isExpanded(i);
        }
        mDocument.putCachedDisplayObject(FLCLASSTREE_STATE_KEY, nodeState);

        // Replace old tree data with new data
        mDocument = mDocumentWindow.myDocumentController().myDocument();
        Object rootObject = mDocument.getCachedDisplayObject(FLCLASSTREE_KEY);
        // A missing entry, or one that is not a root node, means this document has not been shown
        // in this tree before.
        if (rootObject instanceof FLRootNode)
        {
          mRootNode = (FLRootNode) rootObject;
          mTreeModel.setRoot((FLRootNode) rootObject);
          mTreeModel.reload();
          boolean[] treeState = (boolean[]) mDocument.getCachedDisplayObject(FLCLASSTREE_STATE_KEY);
          // After reload every domain is collapsed, so domain i sits at row i. Expanding from the
          // last flag upward leaves the rows above unchanged, which keeps that mapping valid for
          // each remaining flag.
          for (int treeStatePosition = treeState.length; --treeStatePosition > 0; )
          {
            if (treeState[treeStatePosition])
            {
              expandRow(treeStatePosition);
            }
          }
        }
        else
        {
          // No cached tree for this document yet, so build a new one
          mRootNode = new FLRootNode(mDocument);
          mTreeModel.setRoot(mRootNode);
          mTreeModel.reload();
          Set<Domain> usedDomains = findUsedDomains();
          // The same bottom-up expansion as in the constructor; here getRowCount is used, since
          // the freshly reloaded tree shows only domain rows.
          for (int rowIndex = getRowCount(); --rowIndex > 0; )
          {
            FLDomainNode node = (FLDomainNode) getNodeForRow(rowIndex);
            if (usedDomains.contains(node.getObject()))
              expandRow(rowIndex);
          }
        }
        // Runs the operations' domain-visibility submenu sync for the new document, as
        // makeSwapPostOp also does after each move.
        mClassOperations.getSyncDomainVisibilitySubMenuRunnable(true).run();
        NotificationCenter.defaultCenter().addObserver(mClassChangeObserver, "CLASS_CHANGED",
            mDocument, false);
      }
    };

    // Observes the window rather than a document, so this observer outlasts document switches and
    // is never re-registered.
    NotificationCenter.defaultCenter().addObserver(obs, "selectedDocumentChanged", mDocumentWindow, true);
  }

  /**
   * Clears this tree's cached root and expansion flags from the current document only.
   */
  public void deleteCachedData()
  {
    mDocument.clearCachedDisplayObject(FLCLASSTREE_KEY);
    mDocument.clearCachedDisplayObject(FLCLASSTREE_STATE_KEY);
  }

  /**
   * The inspector is flagged as undoing while the selection moves, and the finally block clears
   * the flag even if setting the path throws. If no inspector has been created yet, the selection
   * is not changed.
   */
  private void setTreeSelectionDuringUndo(FLTreeNode node)
  {
    // set the tree selection path to the class node
    if (mNodeEditor != null)
    {
      mNodeEditor.setUndoing(true);
      try
      {
        selectionModel.setSelectionPath(node.getTreePath());
      }
      finally
      {
        mNodeEditor.setUndoing(false);
      }
    }
  }

  /**
   * Searches each domain node and its class nodes for one whose object is identical to the
   * argument. Returns the first match in domain order, or null.
   */
  @Nullable
  FLTreeNode findNodeForClass(Object object)
  {
    Enumeration<?> rootChildren = ((FLRootNode) getModel().getRoot()).children();
    while (rootChildren.hasMoreElements())
    {
      FLTreeNode node = findNode((TreeNode) rootChildren.nextElement(), object);
      if (node != null)
      {
        return node;
      }
    }
    return null;
  }

  @Nullable
  private FLTreeNode findNode(TreeNode child, Object object)
  {
    FLTreeNode c = (FLTreeNode) child;
    if (c.getObject() == object)
      return c;
    else if (!c.isLeaf())
    {
      for (Enumeration<?> children = c.children(); children.hasMoreElements(); )
      {
        FLTreeNode node = (FLTreeNode) children.nextElement();
        // A non-null result means that the match is this child or lies beneath it, and the child
        // is returned; when class nodes have no children of their own, that child is the match.
        if (findNode(node, object) != null)
        {
          return node;
        }
      }
    }
    return null;
  }

  /**
   * Installs the drop listener, which reorders classes within and across domains and reorders
   * domains. While a drag hovers, it has the renderer paint an indicator on one row.
   */
  private void setupTreeAsDropTarget()
  {
    // stub drop listener
    DropTargetListener dropTargetListener = new DropTargetAdapter()
    {
      // The row currently highlighted as the drop target, or -1 for none. paintCurrentRow is
      // called before and after each change, so the old highlight is erased and the new one drawn.
      int mCurrentDropRow = 0;

      public void dragOver(DropTargetDragEvent dtde)
      {
        // Drags that began anywhere other than this tree are refused outright.
        if (isDragSource(FLClassTree.this))
        {
          // The dragged node is taken from the first selected row; the selection model allows only
          // one.
          int selectedRow = getSelectionRows()[0];
          // no moving nodes out of builtin nodes
          if (isRowBuiltIn(selectedRow))
            dtde.acceptDrag(DnDConstants.ACTION_NONE);
          else if (isEntityClassRow(selectedRow))
            processEntityClassDragOver(dtde, selectedRow);
          else
            processDomainDragOver(dtde, selectedRow);
        }
        else
        {
          dtde.rejectDrag();
        }
      }

      public void drop(DropTargetDropEvent e)
      {
        // The indicator is cleared first, so it disappears even when the drop is refused below.
        cleanRenderer();
        int selectedRow = getSelectionRows()[0];
        // dropRow is -1 when the pointer is over no row. That case, a built-in row on either side,
        // and dropping a row onto itself all end the drop with no change.
        int dropRow = getDropRow(e);
        // no moving nodes in or out of built in domains
        if (isRowBuiltIn(selectedRow) || isRowBuiltIn(dropRow) || dropRow < 0 || dropRow == selectedRow)
          return;
        FLTreeNode node = getNodeForRow(dropRow);

        if (isEntityClassRow(selectedRow))
        {
          FLClassNode classNode = (FLClassNode) getNodeForRow(selectedRow);
          FLDomainNode sourceDomainNode = (FLDomainNode) classNode.getParent();

          // determine which domain node the dragged node will be inserted into and determine the index of the
          // insertion in the domain node
          FLDomainNode targetDomainNode;
          int insertionIndex;
          // When the drop lands on a class, the dragged class goes right after it. The target's
          // index is raised by one unless the move stays in one domain and goes downward, because
          // there removing the dragged class first shifts the target up by one. Example: in one
          // domain, dragging index 1 onto index 3 inserts at 3; dragging index 2 onto index 0
          // inserts at 1.
          if (node instanceof FLClassNode)
          {
            targetDomainNode = (FLDomainNode) node.getParent();
            insertionIndex = targetDomainNode.getIndex(node);
            // if this is not the same domain node that the node came from
            // or if the row index has decreased (moving up)
            // insert the node after the current node
            if (targetDomainNode != sourceDomainNode || dropRow < selectedRow) insertionIndex++;
          }
          else
          {
            targetDomainNode = (FLDomainNode) node;
            insertionIndex = 0; // dropped on the domain itself: insert at the top
          }
          boolean moved = undoablyMoveTreeNode(bndl.getString("fl.move.class.node"), classNode, sourceDomainNode,
              targetDomainNode, insertionIndex);
          e.dropComplete(moved);
        }
        else if (selectedRow >= 0)
        {
          // size holds the dragged domain. The target is the domain on that row, or the domain of
          // the class under the pointer, and nothing happens when the two are the same.
          FLDomainNode size = (FLDomainNode) getNodeForRow(selectedRow);
          FLDomainNode domainNode = node instanceof FLClassNode ? (FLDomainNode) node.getParent()
              : (FLDomainNode) node;
          if (domainNode != size)
          {
            // Move the domain node to a new position between two domains or at the end
            // If dropRow < dragRow adjust ++
            int insertionIndex = mRootNode.getIndex(domainNode);
            // The same rule as for classes puts the dragged domain right after the target.
            // Example: moving index 2 onto index 0 inserts at 1, while moving index 1 onto index 3
            // inserts at 3, since the removal shifts the target to 2.
            if (dropRow < selectedRow) insertionIndex++;
            boolean moved = undoablyMoveTreeNode(bndl.getString("fl.move.domain"), size, mRootNode, mRootNode,
                insertionIndex);
            e.dropComplete(moved);
          }
        }
      }

      // Makes the move one document edit: remove from fromNode, add to toNode at destIndex, end
      // the edit, attach a refresh step for both parents and run it at once. Returns false and
      // creates no edit when the node would keep the same index in the same parent. Otherwise it
      // selects the moved node and returns true. destIndex counts positions after the removal.
      private <ChildNode extends SmartTreeNode> boolean undoablyMoveTreeNode(String type, final ChildNode child,
                                                                             UndoableTreeNode<ChildNode, ?, ?> fromNode,
                                                                             UndoableTreeNode<ChildNode, ?, ?> toNode,
                                                                             int destIndex)
      {
        // Skip the move if the node would end up where it already is
        int sourceIndex = fromNode.getIndex(child);
        // Example: source and destination index both 2 in the same domain is a no-op, and the drop
        // then completes with false.
        boolean alternateNode = fromNode == toNode && sourceIndex == destIndex;

        //make undoable edit for this move
        if (!alternateNode)
        {
          FLDocument.DocumentEdit edit = myDocument().makeDocumentEdit(type);
          fromNode.remove(child, edit);

          // insert the node into the target at the destination index
          toNode.addChildNode(child, destIndex, edit);
          edit.end();

          // toNode is passed as the first parent and fromNode as the second, so a domain move,
          // whose target is the root, takes the branch that keeps domains expanded. The same
          // Runnable is stored on the edit with setPostOperation and is also run right away below.
          Runnable postOp = makeSwapPostOp(toNode, fromNode);
          edit.setPostOperation(postOp);

          // add the move undoable edit
          myDocument().addUndoableEdit(edit);

          // update tree structure
          postOp.run();

          // The moved node is read back from its new position, and its path becomes the selection.
          SmartTreeNode newChild = (SmartTreeNode) toNode.getChildAt(destIndex);
          TreePath path = newChild.getTreePath();
          selectionModel.setSelectionPath(path);
          return true;
        }
        return false;
      }

      public void dragExit(DropTargetEvent dte)
      {
        cleanRenderer();
      }

      private void processEntityClassDragOver(DropTargetDragEvent e, int selectedRow)
      {
        // Highlights the row under the pointer, or nothing when that row is built in or the
        // pointer is over no row. The action is refused over built-in rows and over the dragged
        // row itself.
        int dropRow = getDropRow(e);

        // no dropping into builtin domains
        if (isRowBuiltIn(dropRow))
        {
          dropRow = -1;
          e.acceptDrag(DnDConstants.ACTION_NONE);
        }

        // Repainting the old row, switching, then repainting the new row redraws only the rows
        // whose highlight changed.
        if (dropRow != mCurrentDropRow)
        {
          mRenderer.setDropRow(dropRow);
          paintCurrentRow();
          mCurrentDropRow = dropRow;
          paintCurrentRow();
        }

        // no dropping onto self
        if (selectedRow == mCurrentDropRow)
        {
          e.acceptDrag(DnDConstants.ACTION_NONE);
        }
      }

      // For a domain drag, the highlight goes on the last row of the domain under the pointer: its
      // last class, or the domain row itself when it has none. That marks where the dragged domain
      // would land, after that domain. Pointing at the dragged domain or at a built-in row refuses
      // the action and shows no highlight, and pointing at no row shows none.
      private void processDomainDragOver(DropTargetDragEvent e, int selectedRow)
      {
        int dropRow = getDropRow(e);

        // no dropping into builtin domains
        int newDropRow = -1;
        if (isRowBuiltIn(dropRow))
        {
          dropRow = -1;
          newDropRow = -1;
          e.acceptDrag(DnDConstants.ACTION_NONE);
        }
        else if (dropRow >= 0)
        {
          FLDomainNode dropNode = getDropDomain(dropRow);
          FLDomainNode dragNode = getDropDomain(selectedRow);
          FLTreeNode endNode = getEndOfDomain(dropNode);
          // Example: with domain B at row 4 expanded and its classes at rows 5 and 6, pointing
          // anywhere in B highlights row 6.
          newDropRow = getRowForPath(endNode.getTreePath());

          // no dropping onto self
          if (dragNode == dropNode)
          {
            newDropRow = -1;
            e.acceptDrag(DnDConstants.ACTION_NONE);
          }
        }

        if (newDropRow != mCurrentDropRow)
        {
          mRenderer.setDropRow(newDropRow);
          paintCurrentRow();
          mCurrentDropRow = newDropRow;
          paintCurrentRow();
        }

        // no dropping onto self
        if (dropRow == selectedRow)
        {
          e.acceptDrag(DnDConstants.ACTION_NONE);
        }
      }

      // Maps a row to its domain: a class row gives its parent and a domain row gives itself.
      // Callers pass only valid rows.
      private FLDomainNode getDropDomain(int dropRow)
      {
        if (isEntityClassRow(dropRow))
        {
          return (FLDomainNode) ((FLClassNode) getNodeForRow(dropRow)).getParent();
        }
        else
        {
          return (FLDomainNode) getNodeForRow(dropRow);
        }
      }

      // An empty domain is its own end row.
      private FLTreeNode getEndOfDomain(FLDomainNode domainNode)
      {
        int childCount = domainNode.getChildCount();
        if (childCount == 0)
        {
          return domainNode;
        }
        else
        {
          return (FLTreeNode) domainNode.getChildAt(childCount - 1);
        }
      }

      // these utility functions spare us any null pointer exceptions by checking for
      // invalid rows and reacting accordingly
      private boolean isRowBuiltIn(int row)
      {
        if (row >= 0)
        {
          return getNodeForRow(row).isBuiltIn();
        }
        else
        {
          return false;
        }
      }

      private boolean isEntityClassRow(int row)
      {
        if (row >= 0)
        {
          return getNodeForRow(row) instanceof FLClassNode;
        }
        else
        {
          return false;
        }
      }

      // A row below zero means no highlight, so there is nothing to repaint; otherwise the row's
      // bounds give the area to redraw.
      private void paintCurrentRow()
      {
        if (mCurrentDropRow >= 0)
        {
          Rectangle r = getRowBounds(mCurrentDropRow);
          repaint(r);
        }
      }

      // Repaints the previously highlighted row after telling the renderer there is no drop row,
      // so the indicator is erased, then records none.
      private void cleanRenderer()
      {
        mRenderer.setDropRow(-1);
        paintCurrentRow();
        mCurrentDropRow = -1;
      }
    };

    // set up the tree as a drop destination
    DropTarget dropTarget = new DropTarget();
    // A DropTarget takes a single listener, and this one was just created with none.
    try
    {
      dropTarget.addDropTargetListener(dropTargetListener);
    }
    catch (TooManyListenersException e1)
    {
      e1.printStackTrace();
    }
    setDropTarget(dropTarget);
  }

  /**
   * Expects a valid row; a row outside the tree has no path.
   */
  private FLTreeNode getNodeForRow(int row)
  {
    TreePath path = getPathForRow(row);
    return (FLTreeNode) path.getLastPathComponent();
  }

  private int getDropRow(DropTargetDragEvent e)
  {
    return getDropRow(e.getLocation());
  }

  private int getDropRow(DropTargetDropEvent e)
  {
    return getDropRow(e.getLocation());
  }

  /**
   * Returns -1 when the point is over no row, which the callers treat as no drop target.
   */
  private int getDropRow(Point location)
  {
    return getRowForLocation(location.x, location.y);
  }

  private FLDocument myDocument()
  {
    return mDocumentWindow.myDocument();
  }

  @Nullable
  FLClassNode getSelectedEntityNode()
  {
    FLTreeNode selectedClassNode = getSelectedObject();
    return selectedClassNode instanceof FLClassNode ? (FLClassNode) selectedClassNode : null;
  }

  /**
   * Returns the last node of the single selection path, or null when nothing is selected.
   */
  @Nullable
  FLTreeNode getSelectedObject()
  {
    FLTreeNode result = null;
    TreePath path = getSelectionPath();
    if (path != null)
    {
      result = (FLTreeNode) path.getLastPathComponent();
    }
    return result;
  }

  @Nullable
  public FLDomainNode getSelectedDomainNode()
  {
    FLTreeNode selectedObject = getSelectedObject();
    return selectedObject instanceof FLDomainNode ? (FLDomainNode) selectedObject : null;
  }

  /**
   * Null when nothing is selected or when the selection is a domain.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  @Nullable
  public EntityClass getSelectedClass()
  {
    FLClassNode selectedObject = getSelectedEntityNode();

    return selectedObject == null ? null : selectedObject.getEntityClass();
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public void setSelectedClass(EntityClass entityClass)
  {
    // go through the domains until we find the correct one
    for (Enumeration<?> domains = mRootNode.children(); domains.hasMoreElements(); )
    {
      // go through domain's classes looking for right FLClassNode
      FLDomainNode domainNode = (FLDomainNode) domains.nextElement();
      for (Enumeration<?> classNodes = domainNode.children(); classNodes.hasMoreElements(); )
      {
        FLClassNode classNode = (FLClassNode) classNodes.nextElement();
        // Matched by UUID equality rather than by identity, so a different EntityClass object with
        // the same UUID still selects the node. The first match is scrolled into view and
        // selected; no match leaves the selection unchanged.
        if (classNode.getEntityClass().getUUID().equals(entityClass.getUUID()))
        {
          // select class
          TreePath path = classNode.getTreePath();
          scrollPathToVisible(path);
          setSelectionPath(path);
          return;
        }
      }
    }
  }

  public void selectDomainNode(Domain domain)
  {
    for (Enumeration<?> domains = mRootNode.children(); domains.hasMoreElements(); )
    {
      FLDomainNode domainNode = (FLDomainNode) domains.nextElement();
      // Domains are matched here by identity, and only domains currently in the root can be found.
      if (domainNode.getObject() == domain)
      {
        TreePath path = domainNode.getTreePath();
        scrollPathToVisible(path);
        setSelectionPath(path);
        return;
      }
    }
  }

  /**
   * With an empty document selection the double click falls back to adding an entity; otherwise
   * the selected entities are given this node's class.
   */
  private void doAlternateAction(FLClassNode node)
  {
    if (myDocument().selection().isEmpty())
    {
      doAction();
    }
    else
    {
      myDocument().setSelectionEntityClass(node.getEntityClass());
    }
  }

  private void doAction()
  {
    //add entity based on option
    mDocumentWindow.addEntityOfSelectedClass(myDocument().isAddEntityAsSuccessor());
  }

  UndoableEdit addDomain(Domain domain)
  {
    return addNode(domain, mRootNode.getChildCount(), mRootNode);
  }

  UndoableEdit addEntityClass(EntityClass entity, FLDomainNode domainNode, int index)
  {
    return addNode(entity, index, domainNode);
  }

  /**
   * Shared by addDomain and addEntityClass. The parent creates the child and returns the edit, the
   * model is told that one child appeared at nodeIndex, the new node is expanded and focus goes
   * back to the tree. nodeIndex must be a valid insertion index; addDomain passes the child count,
   * which appends at the end.
   */
  private <T, N extends UndoableTreeNode<?, ?, T>> UndoableEdit addNode(T data, int nodeIndex, N parent)
  {
    int[] childIndices = {nodeIndex};

    // add the child node
    UndoableEdit edit = parent.addChildNode(data, nodeIndex, mTreeModel);

    // fire event to update the tree
    mTreeModel.nodesWereInserted(parent, childIndices);

    // expand the new node
    TreeNode selectedNode = parent.getChildAt(nodeIndex);
    TreePath newNodePath = ((SmartTreeNode) selectedNode).getTreePath();
    setExpandedState(newNodePath, true);

    // have the tree request focus
    requestFocusInWindow();
    return edit;
  }

  /**
   * The index is read before the removal, because afterwards the node is no longer a child and
   * getIndex returns -1, while nodesWereRemoved needs the old position. removeEntityClass and
   * hideDomainNode follow the same order.
   */
  UndoableEdit removeDomainNode(FLDomainNode domainNode)
  {
    Object[] deletedNodes = {domainNode};
    int[] nodeIndex = {mRootNode.getIndex(domainNode)};

    // remove the Domain Node and get its edit
    UndoableEdit edit = mRootNode.removeChildNode(domainNode, mTreeModel);

    // fire the event that actually updates the tree model
    mTreeModel.nodesWereRemoved(mRootNode, nodeIndex, deletedNodes);

    return edit;
  }

  UndoableEdit removeEntityClass(FLClassNode classNode)
  {
    Object[] deletedNodes = {classNode};
    FLDomainNode domainNode = (FLDomainNode) classNode.getParent();
    int[] nodeIndex = {domainNode.getIndex(classNode)};

    // remove the FLTreeNode from its parent and get its edit
    UndoableEdit edit = domainNode.removeChildNode(classNode, mTreeModel);

    // fire the event that actually updates the tree model
    mTreeModel.nodesWereRemoved(domainNode, nodeIndex, deletedNodes);

    return edit;
  }

  // remove a domain node from the tree model
  UndoableEdit hideDomainNode(FLDomainNode domainNode)
  {
    Object[] deletedNodes = {domainNode};
    int[] nodeIndex = {mRootNode.getIndex(domainNode)};

    // hide the Domain Node and get its edit
    UndoableEdit edit = mRootNode.hideChildNode(domainNode, mTreeModel);

    // fire the event that actually updates the tree model
    mTreeModel.nodesWereRemoved(mRootNode, nodeIndex, deletedNodes);

    return edit;
  }

  // show a domain node in the tree model
  UndoableEdit showDomain(Domain domain)
  {
    // get the index within the root
    int documentVisibleIndex = ((FLDocument) mDocumentWindow.documentController().document()).getDomainManager().getShowIndex(domain);
    // The position comes from the document's domain manager, not from the tree, and the node is
    // inserted and announced at that index.
    int visibleIndex = documentVisibleIndex;
    int[] nodeIndex = {visibleIndex};

    // show the Domain Node and get its edit
    UndoableEdit edit = mRootNode.showChildNode(domain, visibleIndex, mTreeModel);

    // fire the event that actually updates the tree model
    mTreeModel.nodesWereInserted(mRootNode, nodeIndex);

    // get the path of the shown domain node
    TreeNode selectedNode = mRootNode.getChildAt(visibleIndex);
    TreePath newNodePath = ((SmartTreeNode) selectedNode).getTreePath();

    // have the tree request focus
    requestFocusInWindow();
    scrollRowToVisible(getRowForPath(newNodePath));

    return edit;
  }

  // hides the given domain in the class tree of the document window
  UndoableEdit hideDomain(Domain domain)
  {
    FLClassTree controller;

    // get a handle to the appropriate tree
    FLDocumentWindow documentWindow = mDocumentWindow;
    // Looks the tree up through the window and works on that tree, which need not be this
    // instance. Domains are matched by transient UUID, and the method returns null when none among
    // the root's children matches.
    controller = documentWindow.getDomainClassTreeControl();

    // loop over the domains looking for the match
    for (Enumeration<?> domains = ((FLRootNode) controller.getModel().getRoot()).children();
         domains.hasMoreElements(); )
    {
      FLDomainNode node = (FLDomainNode) domains.nextElement();
      if (node.getDomain().getTransientUUID().equals(domain.getTransientUUID()))
      {
        return controller.hideDomainNode(node);
      }
    }

    return null;
  }

  private TreeModelListener makeAutoExpander()
  {
    return new TreeModelListener()
    {
      public void treeNodesChanged(TreeModelEvent e)
      {
      }

      // Expands each inserted node that has children; leaves are skipped.
      public void treeNodesInserted(TreeModelEvent e)
      {
        int[] childIndices = e.getChildIndices();
        TreeNode parent = (TreeNode) e.getTreePath().getLastPathComponent();
        for (int i : childIndices)
        {
          SmartTreeNode child = (SmartTreeNode) parent.getChildAt(i);
          if (!child.isLeaf())
          {
            final TreePath path = child.getTreePath();
            // Posted with invokeLater so that the expansion runs after this insertion event has
            // reached every model listener.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                setExpandedState(path, true);
              }
            });
          }
        }
      }

      public void treeNodesRemoved(TreeModelEvent e)
      {
      }

      public void treeStructureChanged(TreeModelEvent e)
      {
      }
    };
  }

  // return Swing default model to allow clients to find out
  // when the tree nodes have changed
  public DefaultTreeModel getDefaultModel()
  {
    return mTreeModel;
  }

  void launchNodeEditor()
  {
    FLTreeNode node = getSelectedObject();
    launchNodeEditor(node);
  }

  /**
   * Does nothing in a non-editable application. A single inspector dialog is created on first use
   * and reused for every node; setTreeSelectionDuringUndo acts only once it exists.
   */
  void launchNodeEditor(FLTreeNode treeNode)
  {
    boolean toolEditable = FLApplication.myApp().isEditable();
    if (toolEditable)
    {
      if (mNodeEditor == null)
        mNodeEditor = new FLInspectorDialog(mDocumentWindow, this);

      mNodeEditor.setNode(treeNode);
      mNodeEditor.setVisible(true);
    }
  }

  public void closeNodeEditor()
  {
    if (mNodeEditor != null)
    {
      mNodeEditor.setVisible(false);
    }
  }

  public void setGestureTableMode(boolean showGestureCell)
  {
    int rowHeight = mDefaultRowHeight;
    if (showGestureCell)
    {
      // Example: with a default row height of 16, gesture mode gives 36, and turning it off gives
      // 16 again.
      rowHeight += 20;
    }
    setRowHeight(rowHeight);
  }

  /**
   * Builds the refresh step for a node move; a null second parent means the move stayed within
   * sourceParent. When sourceParent is the root, the expanded domains are recorded first, because
   * nodeStructureChanged collapses the subtree, and they are expanded again afterwards. Each
   * distinct parent gets one structure-changed event, and the submenu sync runs last.
   */
  Runnable makeSwapPostOp(final TreeNode sourceParent, TreeNode tempTarget)
  {
    // if tempTarget is null use parent
    final TreeNode destParent = tempTarget == null ? sourceParent : tempTarget;
    return new Runnable()
    {
      public void run()
      {
        // remember which domains are expanded when domains are moved
        Set<SmartTreeNode> nodesMovedSet = null;
        // Domains are held as node objects rather than rows or paths, so the set still finds them
        // after their order has changed.
        if (sourceParent == mRootNode)
        {
          nodesMovedSet = new HashSet<SmartTreeNode>();
          for (Iterator<?> i = mRootNode.iterator(); i.hasNext() ; )
          {
            SmartTreeNode node = (SmartTreeNode) i.next();
            TreePath path = node.getTreePath();

            if (!isCollapsed(path))
              nodesMovedSet.add(node);
          }
        }

        // refresh the changed parts of the tree
        mTreeModel.nodeStructureChanged(sourceParent);
        if (sourceParent != destParent)
          mTreeModel.nodeStructureChanged(destParent);

        if (nodesMovedSet != null)
        {
          // Make sure the remembered nodes are still expanded
          for (SmartTreeNode node : nodesMovedSet)
            setExpandedState(node.getTreePath(), true);
        }
        mClassOperations.getSyncDomainVisibilitySubMenuRunnable(true).run();
      }
    };
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // Autoscroll implementation
  public Insets getAutoscrollInsets()
  {
    // Assumes the tree sits directly in a JViewport. Insets are measured from the tree's own
    // edges, so a band sAutoscrollMargin pixels deep at the top and bottom of the visible part
    // triggers autoscroll. Example: a tree 1000 high with a 300-high view at y 200 gives 220 at
    // the top and 520 at the bottom.
    JViewport viewport = (JViewport) getParent();
    int viewHeight = viewport.getSize().height;
    int treeHeight = getSize().height;
    int viewY = viewport.getViewPosition().y;

    return new Insets(viewY + sAutoscrollMargin,
        0,
        treeHeight - viewY - viewHeight + sAutoscrollMargin,
        0);
  }

  /**
   * Scrolls toward the nearer edge of the view, by the cursor's distance from that edge, then
   * clamps to the scrollable range. Example: with the view at y 200 and 300 high, a cursor at 490
   * is 290 from the top and 10 from the bottom, so the view moves down to 210; a cursor at 205
   * moves it up to 195.
   */
  public void autoscroll(Point cursorLocation)
  {
    JViewport viewport = (JViewport) getParent();
    Point viewPos = viewport.getViewPosition();
    Dimension size = viewport.getSize();

    int abovePos = cursorLocation.y - viewPos.y;
    int belowPos = viewPos.y + size.height - cursorLocation.y;
    int scrollAmount = (belowPos < abovePos) ? belowPos : -abovePos;

    viewPos.translate(0, scrollAmount);
    // Clamping to 0 and to the tree height minus the view height keeps the view inside the tree.
    if (viewPos.y < 0)
      viewPos.y = 0;
    int maxPos = getSize().height - size.height;
    if (viewPos.y > maxPos)
      viewPos.y = maxPos;

    viewport.setViewPosition(viewPos);
  }

  /**
   * True only for the tree that recognised the most recent drag gesture.
   */
  public static boolean isDragSource(FLClassTree tree)
  {
    return tree == sDragSource;
  }

  /**
   * Lets drop handling elsewhere read the modifiers of the current drag.
   */
  public static int lastModifiers()
  {
    return sLastModifiers;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public Domain newDomain()
  {
    return mClassOperations.newDomain(false);
  }

  /**
   * Matches on transient UUID among the domains in the root, so hidden domains are not found. The
   * flag is passed through, where the popup menu passes true. The first match is deleted; no match
   * does nothing.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public void deleteDomain(Domain domain, boolean deletingDomainCoded)
  {
    for (Enumeration<?> rootChildren = mRootNode.children(); rootChildren.hasMoreElements(); )
    {
      FLDomainNode domainNode = (FLDomainNode) rootChildren.nextElement();
      if (domainNode.getDomain().getTransientUUID().equals(domain.getTransientUUID()))
      {
        mClassOperations.deleteSelectedDomain(domainNode, deletingDomainCoded);
        return;
      }
    }
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public void hideDomainFromScript(Domain domain)
  {
    for (Enumeration<?> rootChildren = mRootNode.children(); rootChildren.hasMoreElements(); )
    {
      FLDomainNode domainNode = (FLDomainNode) rootChildren.nextElement();
      if (domainNode.getDomain().getTransientUUID().equals(domain.getTransientUUID()))
      {
        mClassOperations.hideDomain(domainNode);
        return;
      }
    }
  }

  /**
   * Hands the Domain straight to the operations rather than searching the root, which holds only
   * the domains being shown.
   */
  public void showDomainFromScript(Domain domain)
  {
    mClassOperations.showDomain(domain);
  }

  /**
   * Searches every domain in the root for the first class node whose class has an equal UUID and
   * deletes it the same way the popup menu does; no match does nothing.
   */
  public void deleteEntityClass(EntityClass entityClass)
  {
    for (Enumeration<?> domains = mRootNode.children(); domains.hasMoreElements(); )
    {
      FLDomainNode domainNode = (FLDomainNode) domains.nextElement();
      for (Enumeration<?> classNodes = domainNode.children(); classNodes.hasMoreElements(); )
      {
        FLClassNode classNode = (FLClassNode) classNodes.nextElement();
        EntityClass scriptEntityClass = classNode.getEntityClass();
        if (scriptEntityClass.getUUID().equals(entityClass.getUUID()))
        {
          mClassOperations.deleteSelectedClass(classNode);
          return;
        }
      }
    }
  }

  public EntityClass newEntityClass()
  {
    return mClassOperations.newClass(false);
  }

  public Domain duplicateDomain(Domain domain)
  {
    return mClassOperations.duplicateDomain(domain, false);
  }

  public EntityClass duplicateEntityClass(EntityClass entityClass)
  {
    return mClassOperations.duplicateEntityClass(entityClass);
  }

  /**
   * Writes the domain through an FLDomainCodec. With a path, the file is created if needed and
   * saved there; an IOException is printed and reported as false. Without a path, a file named
   * after the domain is proposed in the document's last domain folder or in the default folder,
   * and a successful save stores the chosen folder on the document.
   */
  public boolean exportDomain(Domain domain, String path)
  {
    FLDocument document = myDocument();
    FLDomainCodec codec = new FLDomainCodec(document, domain);
    FLDocumentWindow documentWindow = (FLDocumentWindow) document.documentController().topDocumentWindow();
    JFrame frame = documentWindow.getFrame();

    boolean success;
    if (path != null)
    {

      final DataFile file = new DataFile(path, FLClassOperations.DOC_DOMAIN_INFO);
      file.enableAutolocking(false);
      // parseBoolean gives true only for the text "true", ignoring case, so a missing or other
      // preference value turns the backup off.
      file.setPreserveBackup(Boolean.parseBoolean(FLPreferenceData.MakeBackupOnSave.loadStringValue()));
      try
      {
        file.setFileAndCreateIfNeeded(new File(path));
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return false;
      }
      // Passing false saves straight to the given file, while the branch below passes true and
      // lets the user choose.
      success = file.doSaveOrSaveAs(frame, false, codec);
    }
    else
    {
      String docDomainPath = document.getDomainPath();
      // Example: a domain named Kinship with the remembered folder /work/domains proposes
      // /work/domains/Kinship followed by the format's primary extension.
      File defaultLocation = docDomainPath != null ? new File(docDomainPath) : FLClassOperations.getDefaultPath();
      // default file name is the domain name
      String filePath =
          defaultLocation.toString() + File.separatorChar + domain.getName()
              + FLClassOperations.DOC_DOMAIN_INFO.getPrimaryExtension();

      final DataFile file = new DataFile(filePath, FLClassOperations.DOC_DOMAIN_INFO);
      file.enableAutolocking(false);
      file.setPreserveBackup(Boolean.parseBoolean(FLPreferenceData.MakeBackupOnSave.loadStringValue()));

      // let the user choose the location, then remember its folder
      success = file.doSaveOrSaveAs(frame, true, codec);
      if (success)
        document.setDomainPath(file.getFile().getParent());
    }
    return success;
  }

  ////////////////////////////////////////////////////////////////////////////////////
}
