/*
 * Builds and drives a document window for a graph-and-chart editor: a toolbar on top, a split pane
 * holding an inspector sidebar and the canvas area, and a status bar at the bottom, all kept in
 * step with the current document. Several documents can share one window through a tab bar.
 * Switching tabs swaps the current controller, lays the document out again, and restores its saved
 * scroll and zoom once the next "DID_LAYOUT" notification for that document arrives. The graph and
 * chart canvases are built lazily and only one of their scrollers is visible at a time; gesture
 * recognizers are rebuilt on whichever canvas is shown. A priority queue of warnings drives the
 * status label, which falls back to registration text when the queue empties. Window bounds are
 * saved per document UUID in user preferences through a time-coalesced notification, and a
 * drop-target listener turns drags from the class tree into new entities.
 */
package com.lannetia.app;

import com.lorrerel.RKey;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.EditMenu;
import com.lorrerel.app.FormatMenu;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.StyledTextManager;
import com.lorrerel.app.WindowMenuMaster;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.find.RFindDialog;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.notification.TimeCoalescingNotificationObserver;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.InlineEditorManager;
import com.lorrerel.ui.InsetButton;
import com.lorrerel.ui.MemoryMeter;
import com.lorrerel.ui.PathBar;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RCheckBoxMenuItem;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.ui.RToolbar;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.TabBar;
import com.lorrerel.ui.ToggleAction;
import com.lorrerel.ui.UIRes;
import com.lorrerel.ui.drag.PanningScrollPane;
import com.lorrerel.ui.gesture.GestureManager;
import com.lannetia.app.animation.BackgroundColorChangeAnimation;
import com.lannetia.app.classes.FLClassOperations;
import com.lannetia.app.classes.FLClassTree;
import com.lannetia.app.classes.FLDomainCodec;
import com.lannetia.app.gesture.recognizer.FLChartGestureRecognizer;
import com.lannetia.app.gesture.recognizer.FLClickGestureRecognizer;
import com.lannetia.app.gesture.recognizer.FLDragGestureRecognizer;
import com.lannetia.app.gesture.recognizer.FLEnterExitGestureRecognizer;
import com.lannetia.app.gesture.recognizer.FLKeystrokeGestureRecognizer;
import com.lannetia.app.gesture.recognizer.FLPressGestureRecognizer;
import com.lannetia.app.inspectors.InspectorSidebar;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.app.print.PrintPreview;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.EdgeShape;
import com.lannetia.display.GraphComponent;
import com.lannetia.display.GraphTextViewer;
import com.lannetia.display.GroupShape;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.PrimitiveIterator;
import java.util.PriorityQueue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Most members act on the current controller returned by documentController(), which tab switches
 * replace. Most underscore-prefixed fields are built on first use by their getters and then kept
 * for the life of the window.
 */
public class FLDocumentWindow extends DocumentWindow<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
  private ResourceBundle bndl = FLRes.getInstance().getBundle();

  private GestureManager mGestureManager;
  private FLActions mActions;
  /**
   * Built in the field initializer so that it already exists when the constructor body passes it
   * to the FLActions constructor.
   */
  private FLClassOperations mClassOperations = new FLClassOperations(this);
  private EditMenu mEditMenu;
  private Box mMonkeyBox;
  private JTextField mFindField;
  private JTextField mReplaceField;
  private Box mReplaceControlsBox;
  private JButton mFindButton;
  private Box mFindToolbarBox;
  private Box mFindControlsBox;
  /**
   * True while the replace field and replace buttons are attached to the find boxes; only
   * changeFindReplaceUI changes it.
   */
  private boolean showingReplaceControls;

  /**
   * Horizontal padding in pixels around the warning label and the memory meter.
   */
  private static final int WARNING_GAP = 12;
  /**
   * Base spacing unit. Other gaps are fractions of it, e.g. FINGER_GAP / 5 = 4 pixels on each side
   * of the zoom pane, and the full 20 becomes an empty border around every toolbar item in gesture
   * table mode.
   */
  public static final int FINGER_GAP = 20;
  /**
   * Warning priorities. The queue head is the highest priority, so a user-action warning (10)
   * hides a diagram-issue warning (0) until it is cleared.
   */
  public static final int USER_ACTION_WARNING = 10;
  public static final int DIAGRAM_ISSUE_WARNING = 0;

  /**
   * Layout modes passed to layout(). Only LAYOUT_STANDARD is told apart there; every other value
   * sends true as the canvas's second layout argument.
   */
  public static final int LAYOUT_NEVER    = -1;
  public static final int LAYOUT_STANDARD =  0;
  public static final int LAYOUT_FROZEN   =  1;
  public static final int LAYOUT_DEFER    =  2;

  /**
   * Action property key. createKeyboardControls skips any menu action whose value under this key
   * is Boolean.FALSE, compared by identity.
   */
  public static final String ACTIVE_IN_GESTURE_MODE = "Active in gesture mode";
  public static final String GESTURE_MODE_KEY_SUFFIX = ".gestureTableMode";

  private static Font toolbarMenuFont = new Font("Dialog", Font.PLAIN, 11);
  private static Font pathBarPlainFont = new Font("Dialog", Font.PLAIN, 12);
  private static Font pathBarItalicFont = new Font("Dialog", Font.ITALIC, 12);

  /**
   * Sidebar width in pixels. It also sets the first divider location, 270 + 8 + 6 = 284, in
   * getDocumentArea.
   */
  private static final int SIDEBAR_WIDTH = 270;

  /**
   * Windows minimized on entering gesture table mode; restoreOtherWindows brings them back to
   * normal state on leaving it.
   */
  private Set<DocumentWindow<?, ?, ?, ?>> mMinimizedWindows;
  /**
   * The visible canvas and its scroller always change together in switchCanvas. getCanvasMode
   * derives "graph" or "chart" by comparing the scroller.
   */
  private CanvasComponent mVisibleCanvasComponent;
  private PanningScrollPane mVisibleCanvasScroller;
  /**
   * Re-entrancy guard for the two setXxxScrollAndZoom methods. While it is set, the viewport and
   * zoom listeners do not write scroll positions or zoom fractions back into the document, so a
   * restore does not overwrite saved values with intermediate ones.
   */
  private boolean mPerformingSetScrollAndZoom;

  /**
   * Static, so it is shared by every window. dragOver sets it; dragExit and drop clear it.
   */
  private static boolean sIsDraggingEntity = false;

  /**
   * Set by the iconify and deiconify events. saveWindowPosition skips saving while it is true, so
   * a minimized window's bounds are not stored.
   */
  private boolean mIconified;

  private ComponentListener mWindowSizeListener;
  private NotificationObserver mSaveWindowPositionObserver;
  /**
   * Window-move events post NEED_SAVE_WINDOW_POSITION. A time-coalescing observer turns bursts of
   * these into one SAVE_WINDOW_POSITION after NEED_SAVE_WINDOW_POSITION_TIME, and that
   * notification triggers the actual save.
   */
  private static final String SAVE_WINDOW_POSITION = "saveWindowPosition";
  private static final String NEED_SAVE_WINDOW_POSITION = "needSaveWindowPosition";
  private static final double NEED_SAVE_WINDOW_POSITION_TIME = 2.0;

  /**
   * Posted on tab select and tab open, after the canvas mode is set but before the new document is
   * laid out again.
   */
  public static final String SELECTED_DOCUMENT_CHANGED = "selectedDocumentChanged";
  private static FLEditionManager mEdition = FLEditionManager.getInstance();

  /**
   * Null Action placed wherever a menu, the zoom popup or the zoom action array needs a separator.
   */
  private static final Action SEPARATOR = null;

  /**
   * Last graph, chart or class tree component that lost the permanent focus; kept by the listener
   * from setupKeyboardFocusListener.
   */
  private JComponent _mLastFocusComponent;

  /**
   * Upper bound for the default window size. On a 1920x1080 screen with no insets, 90% gives
   * 1728x972, which is clamped to 1200x800.
   */
  private static final Delta2 MAX_DEFAULT_WINDOW_SIZE = new Delta2(1200.0, 800.0);

  private RToolbar _toolbar;
  private MemoryMeter _memoryMeter;

  private static final int MEMORY_METER_UPDATE_SECONDS = 1;

  private Box _graphBox;
  private Box _graphPathBar;
  private Box _documentTabBar;
  private PanningScrollPane _graphScroller;
  private InspectorSidebar _sidebarArea;
  private JSplitPane _documentArea;

  private JPanel _toolbarArea;
  private JPanel _statusArea;

  /**
   * Static and created on the first prompted call to giveFocusToNoteField, then reused; only its
   * end color is reset on each use.
   */
  private static BackgroundColorChangeAnimation annotationTextAreaAnimation;

  private RPopupMenu _zoomLevelMenu;
  /**
   * Ten entries: zoom in, zoom out, a separator, then the presets 400% down to 25%. Shared by the
   * zoom popup and the View menu.
   */
  private Action[] _zoomActions;

  /**
   * Kept in fields so that syncControlsToDocument can swap their selected icons when the document
   * changes.
   */
  private AbstractButton _projectManagementToggle, _criticalPathToggle, _userDefinedAttributesToggle;

  // Find field & replace
  private static boolean HAS_REPLACE = false;

  /**
   * Built on first request by getFindReplacePopupMenu and reused afterwards.
   */
  private RPopupMenu _findReplacePopupMenu;


  /**
   * Construction order matters. The actions need the class operations, setupGUI builds every
   * component that the later steps reach, focus traversal needs the canvases and sidebar, the
   * inline editor needs mActions, and setInitialWindowSize works on the packed frame. clearWarning
   * then fills the status bar with registration text, and the domain visibility submenu is synced
   * after pending EDT events.
   */
  public FLDocumentWindow(FLDocumentController aDocumentController) {
    super(aDocumentController);
    mActions = new FLActions(this, mClassOperations);
    mGestureManager = new GestureManager();
    setupGUI();
    setupKeyboardFocusListener();
    setupFocusTraversal();
    setupInlineEditor();
    addPreferenceChangeListeners();
    addWindowListeners();
    setInitialWindowSize();
    clearWarning();
    SwingUtilities.invokeLater(() -> mActions.syncDomainVisibilitySubMenu(true));
  }


  /**
   * Sets a 540x200 minimum frame size and installs a listener that syncs sidebar actions on open,
   * tracks iconified state, and tears down the position-saving machinery on close.
   */
  private void addWindowListeners() {
    getFrame().setMinimumSize(new Dimension(540, 200));
    WindowAdapter windowListener = new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        if (!isDestroyed()) {
          getSidebarArea().syncActions();
        }
      }

      @Override
      public void windowClosed(WindowEvent e) {
        // The listener removes itself so that a repeated close event cannot run the teardown
        // again.
        e.getWindow().removeWindowListener(this);

        // The null check makes the teardown and the final save run once; the observer and listener
        // fields are cleared after being unregistered.
        if (mWindowSizeListener != null) {
          getFrame().removeComponentListener(mWindowSizeListener);
          mWindowSizeListener = null;
          NotificationCenter.defaultCenter().removeObserver(
            mSaveWindowPositionObserver, SAVE_WINDOW_POSITION,
            FLDocumentWindow.this
          );
          mSaveWindowPositionObserver = null;
          // Saves directly instead of posting NEED_SAVE_WINDOW_POSITION, because the coalescing
          // path is no longer wired up once the observer has been removed.
          saveWindowPosition();
        }
      }

      // Invoked when a window is iconified.

      @Override
      public void windowIconified(WindowEvent e) {
        mIconified = true;
      }

      // Invoked when a window is de-iconified.

      @Override
      public void windowDeiconified(WindowEvent e) {
        mIconified = false;
      }
    };

    getFrame().addWindowListener(windowListener);
    getFrame().addWindowStateListener(windowListener);
  }


  /**
   * Delivers a synthetic FOCUS_LOST to every focus listener of the permanent focus owner and then
   * clears the global focus owner. Tab changes call it so that focus-lost handlers run against the
   * outgoing document before it is swapped. Nothing happens when no component holds the permanent
   * focus.
   */
  private void sendFocusLost() {
    Component c =
      FocusManager.getCurrentManager().getPermanentFocusOwner();
    if (c != null) {
      FocusEvent focusEvent = new FocusEvent(c, FocusEvent.FOCUS_LOST);
      FocusListener fl[] = c.getFocusListeners();
      for (FocusListener aFl : fl) {
        aFl.focusLost(focusEvent);
      }
      FocusManager.getCurrentManager().clearGlobalFocusOwner();
    }
  }


  /**
   * Cleans up the actions once; the isDestroyed guard makes a second close a no-op.
   */
  @Override
  public void close(FLDocumentController aDocumentController) {
    if (!isDestroyed()) {
      getActions().cleanup();

      super.close(aDocumentController);
    }
  }


  /**
   * With more than one tab it closes the document of the selected tab. With one tab or none it
   * passes null, leaving the choice to performClose.
   */
  @Override
  public boolean performCloseTab() {
    if (getTabBar().getTabCount() > 1) {
      return performClose(true, ((FLDocumentController)getTabBar().getSelectedProxy()).myDocument());
    } else {
      return performClose(true, null);
    }
  }


  /**
   * With no tabs the window itself is brought forward. Otherwise the tab whose proxy is the
   * document's controller is selected, compared by identity. If no tab matches, nothing changes.
   */
  @Override
  public void moveToTop(RDocument document) {
    if (getTabBar().getTabCount() == 0) {
      moveToTop();
    } else {
      // Select the desired tab.
      for (TabBar.Proxy proxy : getTabBar().getProxies()) {
        if ((FLDocumentController)proxy == document.documentController()) {
          getTabBar().setTab(proxy);
          break;
        }
      }
    }
  }


  /**
   * On the first extra document the bar is empty, so the window's existing controller is added
   * first, unselected, and the bar lists both. The focus-lost pass, clearing the display list and
   * dropping the outgoing undo listeners all run before the new controller is added and its tab
   * selected.
   */
  @Override
  protected void addTab(FLDocumentController aDocumentController) {
    if (getTabBar().getTabCount() == 0) {
      getTabBar().addTab((FLDocumentController) documentController(), false);
    }
    sendFocusLost();
    getCanvasComponent().clearDisplayList();
    getUndoSystem().removeAllUndoSystemListeners();
    addDocumentController(aDocumentController);
    getTabBar().addTab(aDocumentController, true);
    setTitle(aDocumentController);
    getDocumentTabBar().setVisible(true);
  }


  /**
   * The tab bar is hidden again once only one controller remains, so a single document shows no
   * tabs.
   */
  @Override
  protected void removeTab(FLDocumentController aDocumentController) {
    super.removeTab(aDocumentController);

    if (getDocumentTabBar().isVisible()) {
      getTabBar().removeTab(aDocumentController, true);
      if (documentControllerCount() == 1) {
        getDocumentTabBar().setVisible(false);
      }
    }
  }


  public void setEditMenu(EditMenu aEditMenu) {
    mEditMenu = aEditMenu;
  }


  public EditMenu getEditMenu() {
    return mEditMenu;
  }


  /**
   * Does nothing with one controller, since the tab bar is hidden then.
   */
  public void selectFirstTab() {
    if (documentControllerCount() > 1) {
      getTabBar().setTab(0);
    }
  }


  /**
   * Repaints only when the tab bar is in use, so a renamed document's tab label shows its new
   * title.
   */
  @Override
  public void setTitle(DocumentController<?, ?, ?, ?> aDocumentController) {
    super.setTitle(aDocumentController);
    if (getTabBar().getTabCount() > 1) {
      getTabBar().repaint();			// In case a tab was renamed.
    }
  }


  public JComponent getLastFocusComponent() {
    return _mLastFocusComponent;
  }


  /**
   * Tracks the last graph, chart or class tree component that lost the
   * permanent focus.
   */
  private void setupKeyboardFocusListener() {
    PropertyChangeListener focusChangeListener = pce -> {
      // get latest focus owner and previous focus owner
      Object newValue = pce.getNewValue();
      Object oldValue = pce.getOldValue();

      // When the previous owner is not one of the three tracked types, the remembered component is
      // forgotten only if focus moved between two real components. Transitions to or from null,
      // such as focus leaving the window, keep the last value.
      if (!(oldValue instanceof GraphComponent) && !(oldValue instanceof ChartComponent) && !(oldValue instanceof FLClassTree)) {
        if (oldValue != null && newValue != null) {
          _mLastFocusComponent = null;
        }
      } else {
        _mLastFocusComponent = (JComponent) oldValue;
      }

      if (newValue instanceof JComponent) {
        TransferHandler transferHandler = ((JComponent) newValue).getTransferHandler();
        if (transferHandler != null) {
        }
      }
    };

    // Listens to "permanentFocusOwner", so temporary focus shifts do not change the remembered
    // component.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().
      addPropertyChangeListener("permanentFocusOwner", focusChangeListener);
  }


  /**
   *  Restores the saved bounds of this document's window if they still fit
   *  on a screen; otherwise gives the window a default size.
   */
  private void setInitialWindowSize() {
    // A UUID from loading is preferred and then cleared so it is used only once; otherwise the
    // document's own UUID keys the saved bounds.
    boolean windowPositionDefined = false;
    UUID docUUID = myDocument().getLoadedDocumentUUID();
    if (docUUID != null) {
      myDocument().clearLoadedDocumentUUID();
    } else {
      docUUID = myDocument().getDocumentUUID();
    }

    if (docUUID != null) {
      Preferences windowsNode = FLApplication.myApp().getUserPreferenceNode()
          .node("windowLocation");
      if (windowsNode != null) {
        // The default is "", which splits into a one-element array and fails the length check
        // below, so a missing entry falls through to the default size.
        String boundsStr = windowsNode.get(docUUID.toString(), "");
        if (boundsStr != null) {
          // The format is "x,y,width,height,maximized" as written by saveWindowPosition, e.g.
          // "100.0,50.0,1200.0,800.0,false". Doubles are parsed and truncated to ints.
          String[] ss = boundsStr.split(",");
          if (ss.length == 5) {
            try {
              Rectangle bounds = new Rectangle(
                (int) (Double.parseDouble(ss[0])), (int) (Double.parseDouble(
                  ss[1])),
                (int) (Double.parseDouble(ss[2])), (int) (Double.parseDouble(
                  ss[3]))
              );
              boolean maximized = Boolean.parseBoolean(ss[4]);

              GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
              GraphicsDevice[] gs = ge.getScreenDevices();
              // The first screen that the saved bounds overlap is used; bounds that overlap no
              // screen leave windowPositionDefined false.
              for (GraphicsDevice aGs : gs) {
                GraphicsConfiguration gc = aGs.getDefaultConfiguration();
                Rectangle screenBounds = gc.getBounds();
                Rectangle intersect =
                  screenBounds.intersection(bounds);
                if (!intersect.isEmpty()) {
                  // Bounds not fully inside that screen are centred using the screen's size. For a
                  // 1920x1080 screen and a 1200x800 window the location becomes (360, 140).
                  if (!screenBounds.contains(bounds)) {
                    bounds.setLocation(
                      (screenBounds.width - bounds.width) / 2,
                      (screenBounds.height - bounds.height) / 2
                    );
                    // A window still too large for the screen takes the screen's bounds shrunk by
                    // 60 on each side, e.g. 1920x1080 becomes 1800x960 at offset (60, 60).
                    if (!screenBounds.contains(bounds)) {
                      bounds = new Rectangle(screenBounds);
                      bounds.grow(-60, -60);
                    }
                  }
                  windowPositionDefined = true;
                  break;
                }

              }

              if (windowPositionDefined) {
                // The maximized flag is honoured only where the platform supports it. The bounds
                // are set in both branches.
                if (maximized && Platform.getPlatform().loadedWindowPosRespectsMaximizeFlag()) {
                  getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
                  getFrame().setBounds(bounds);
                } else {
                  getFrame().setBounds(bounds);
                }
                mKeepSetBounds = true;
              }
            } catch (NumberFormatException e) {
              windowPositionDefined = false;
            }
          }
        }
      }
    }

    // Default size: the screen size minus the screen insets, times 0.9, clamped to
    // MAX_DEFAULT_WINDOW_SIZE. With 1440x900 and a 25-pixel top inset this gives 1296x787.5,
    // clamped to 1200x787.5 and set as 1200x787.
    if (!windowPositionDefined) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Rect2 maxBounds = new Rect2(Point2.ZERO, new Delta2(toolkit.getScreenSize()));
      Delta2 sz = null;

      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice gs = ge.getDefaultScreenDevice();
      GraphicsConfiguration gc = gs.getDefaultConfiguration();
      Insets screenMenuBarInsets = toolkit.getScreenInsets(gc);
      Insets2 screenMenuBarInsets2 = new Insets2(screenMenuBarInsets);
      maxBounds = maxBounds.inset(screenMenuBarInsets2);

      sz = maxBounds.size.multiply(0.9);
      sz = sz.clampLessEqual(MAX_DEFAULT_WINDOW_SIZE);
      getFrame().setSize((int) sz.dx, (int) sz.dy);
    }

    // Two observers scoped to this window: the coalescing one turns NEED_SAVE_WINDOW_POSITION
    // bursts into a delayed SAVE_WINDOW_POSITION, and the second one saves when that arrives.
    // windowClosed removes the second one.
    TimeCoalescingNotificationObserver saveWindowPositionObserver =
      new TimeCoalescingNotificationObserver(SAVE_WINDOW_POSITION,
        this, null, NEED_SAVE_WINDOW_POSITION_TIME
    );
    NotificationCenter.defaultCenter().addObserver(
      saveWindowPositionObserver, NEED_SAVE_WINDOW_POSITION, this, false
    );
    mSaveWindowPositionObserver = new NotificationObserver() {
      @Override
      public void observeNotification(Notification notification) {
        saveWindowPosition();
      }
    };
    NotificationCenter.defaultCenter().addObserver(
      mSaveWindowPositionObserver, SAVE_WINDOW_POSITION, this, false
    );

    // On the first show it updates the canvas size once. Each move posts
    // NEED_SAVE_WINDOW_POSITION, so dragging the window triggers one coalesced save.
    final class WindowSizeListener extends ComponentAdapter {
      private boolean didUpdateSize = false;

      @Override
      public void componentShown(ComponentEvent e) {
        if (!didUpdateSize) {
          getCanvasComponent().updateSize();
          didUpdateSize = true;
        }
      }

      @Override
      public void componentMoved(ComponentEvent e) {
        NotificationCenter.defaultCenter().
          postNotification(
            new Notification(NEED_SAVE_WINDOW_POSITION, FLDocumentWindow.this));
      }
    }

    mWindowSizeListener = new WindowSizeListener();
    getFrame().addComponentListener(mWindowSizeListener);
  }


  /**
   * Writes the window bounds and maximized flag under the document UUID and flushes the
   * preferences node. Nothing is saved without a UUID or while iconified. A flush failure is
   * printed, not rethrown.
   */
  private void saveWindowPosition() {
    UUID docUUID = myDocument().getDocumentUUID();
    if (docUUID != null && !mIconified) {
      Rectangle bounds = getWindow().getBounds();
      // Bitwise test, because the extended state can combine several flags.
      boolean maximized =
        (getFrame().getExtendedState() & JFrame.MAXIMIZED_BOTH) ==
          JFrame.MAXIMIZED_BOTH;
      Preferences windowsNode = FLApplication.myApp().getUserPreferenceNode()
          .node("windowLocation");
      String boundsStr =
        bounds.getMinX() + "," + bounds.getMinY() + "," +
          bounds.getWidth() + "," + bounds.getHeight() + "," + maximized;
      windowsNode.put(docUUID.toString(), boundsStr);
      try {
        windowsNode.flush();
      } catch (BackingStoreException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Lets other code request a coalesced save through the same notification that window moves post.
   */
  public void setNeedsSaveWindowPosition() {
    NotificationCenter.defaultCenter()
        .postNotification(new Notification(NEED_SAVE_WINDOW_POSITION, this));
  }


  public FLDocumentController myDocumentController() {
    return (FLDocumentController)documentController();
  }


  public FLDocument myDocument() {
    return myDocumentController().myDocument();
  }


  public FLActions getActions() {
    return mActions;
  }


  /**
   * Created on first use; every toolbar control is added to this single instance.
   */
  private RToolbar getToolbar() {
    if (_toolbar == null) {
      _toolbar = new RToolbar();
    }
    return _toolbar;
  }


  private JTextPane getAnnotationTextArea() {
    return getSidebarArea().getTextInspector().getAnnotationTextArea();
  }


  private GraphTextViewer getAnnotationViewer() {
    return getSidebarArea().getTextInspector().getAnnotationViewer();
  }


  private JTextPane getTitleField() {
    return getSidebarArea().getTextInspector().getTitleField();
  }


  private GraphTextViewer getTitleViewer() {
    return getSidebarArea().getTextInspector().getTitleViewer();
  }


  /**
   * Created on first use and refreshed every MEMORY_METER_UPDATE_SECONDS seconds.
   */
  private MemoryMeter getMemoryMeter() {
    if (_memoryMeter == null) {
      _memoryMeter = new MemoryMeter(MEMORY_METER_UPDATE_SECONDS);
    }
    return _memoryMeter;
  }

  private JToggleButton getAnnotationTextEditButton() {
    return getSidebarArea().getTextInspector().getAnnotationTextEditButton();
  }


  /**
   * Restores the given scroll position and zoom once the current document
   * has finished its next layout.
   */
  private void deferSetScrollAndZoom(final Point2 pos, final double zoom) {
    // Defer for the new document.
    final FLDocument doc = myDocument();
    // One-shot observer on the given document's next "DID_LAYOUT". The document is captured now,
    // so a tab switch before the layout cannot redirect the restore to another document.
    NotificationCenter.defaultCenter().addObserver(
      new NotificationObserver() {
        @Override
        public void observeNotification(Notification notification) {
          // Removes itself first, so later layouts of the same document do not reapply this old
          // position.
          NotificationCenter.defaultCenter().removeObserver(this, "DID_LAYOUT", doc);

          // Runs after pending events. With several tabs it gives up if the captured document is
          // no longer the selected one, since restoring it would move the wrong canvas.
          SwingUtilities.invokeLater(() -> {
            // In case selection has changed, make sure current document is as
            // expected before adjusting scrolling.
            if (getDocumentControllers().size() > 1) {
              FLDocumentController fcdCurr = (FLDocumentController) getTabBar().getSelectedProxy();
              if (doc.myDocumentController() != fcdCurr) {
                return;
              }
            }
            // The document's canvas mode at layout time decides which canvas receives the position
            // and zoom.
            if (doc.getCanvasMode().equals("graph")) {
              setGraphScrollAndZoom(pos.asPoint2i(), zoom);
            } else {
              setChartScrollAndZoom(pos.asPoint2i(), zoom);
            }
          });
        }
      }, "DID_LAYOUT", doc, true
    );
  }

  /**
   * Vertical stack of tab bar, hoist path bar, graph scroller and chart scroller. The chart
   * scroller starts hidden, so the graph is the first visible canvas.
   */
  private Box getGraphBox() {
    if (_graphBox == null) {
      _graphBox = new Box(BoxLayout.Y_AXIS);
      _graphBox.add(getDocumentTabBar());
      _graphBox.add(getGraphPathBar());
      _graphBox.add(getGraphScroller());
      _graphBox.add(getChartScroller());
      getChartScroller().setVisible(false);
    }
    return _graphBox;
  }


  private Box getGraphPathBar() {
    if (_graphPathBar == null) {
      PathBar pathBar = new PathBar();
      // Segments run root first, so the selected index is turned into a number of ancestors to
      // climb. With three segments [Top, A, B], choosing Top (index 0) gives 3 - 0 - 1 = 2. Index
      // -1 means no selection and is ignored.
      pathBar.addActionListener(e -> {
        PathBar pb = (PathBar) e.getSource();
        int selectedSegment = pb.getSelectedSegment();
        if (selectedSegment != -1) {
          myDocument()
            .setHoistKeyToAncestor(pb.getSegmentCount() - selectedSegment - 1);
        }
      });
      _graphPathBar = new Box(BoxLayout.X_AXIS);
      _graphPathBar.add(pathBar);
      _graphPathBar.add(Box.createHorizontalGlue());
      _graphPathBar.setVisible(false);
    }
    return _graphPathBar;
  }


  /**
   * Relies on the PathBar being child 0 of the box built by getGraphPathBar.
   */
  private PathBar getHoistPathBar() {
    return (PathBar) getGraphPathBar().getComponent(0);
  }


  private Box getDocumentTabBar() {
    if (_documentTabBar == null) {
      TabBar tabBar = new TabBar();
      // Handles the tab bar's "select", "open" and "close" commands; other commands are ignored.
      tabBar.addActionListener(e -> {
        TabBar tab = (TabBar)e.getSource();

        if (e.getActionCommand().equals("select")) {
          FLDocumentController fcdWorking = myDocumentController();
          FLDocumentController fcdSelected = (FLDocumentController) tab.getSelectedProxy();
          if (fcdSelected != null) {
            // The current controller is swapped only when another tab is chosen; reselecting the
            // same tab still re-syncs the canvas and controls below.
            if (fcdSelected != fcdWorking) {
              sendFocusLost();
              fcdWorking.myDocument().getUndoSystem().removeAllUndoSystemListeners();
              setCurrentDocumentController(fcdSelected);
            }

            FLDocument doc = myDocument();
            String canvasMode = doc.getCanvasMode();
            // The saved scroll position and zoom are read for the document's own mode before
            // setCanvasMode can change the visible canvas.
            Point2 scrollPos;
            double zoomFraction;
            if (canvasMode.equals("graph")) {
              scrollPos = doc.getGraphScrollPos();
              zoomFraction = doc.getGraphZoomFraction();
            } else {
              scrollPos = doc.getChartScrollPos();
              zoomFraction = doc.getChartZoomFraction();
            }
            getCanvasComponent().clearDisplayList();
            // setCanvasMode returns true only when it switched canvases, and switching already
            // rebuilds the recognizers. Otherwise the recognizers are rebuilt here, because each
            // one was created with the previous controller.
            if (!setCanvasMode(canvasMode)) {
              changeCanvasRecognizers();
            }

            // Broadcast before the display list is repopulated by setNeedsLayout() below.
            NotificationCenter.defaultCenter().postNotification(new Notification(SELECTED_DOCUMENT_CHANGED, this));

            // Asks for a fresh layout that keeps the copyset and reselects a copy of the current
            // selection. The scroll restore waits for that layout through deferSetScrollAndZoom.
            doc.setKeepCopysetOnLayout(true);
            doc.setOwnCopysetOnLayout(true);
            doc.setNeedsLayout(false, new HashSet<>(doc.selection()));

            resetRedoUndoToolbarButton(doc);
            syncControlsToDocument();
            setGraphHoisted(doc.getHoistKey());
            mClassOperations.getSyncDomainVisibilitySubMenuRunnable(true).run();
            deferSetScrollAndZoom(scrollPos, zoomFraction);
          }
        } else if (e.getActionCommand().equals("open")) {
          FLDocumentController fcdWorking = myDocumentController();
          FLDocumentController fcdSelected = (FLDocumentController) tab.getSelectedProxy();
          if (fcdSelected != null) {
            if (fcdSelected != fcdWorking) {
              sendFocusLost();
              fcdWorking.myDocument().getUndoSystem().removeAllUndoSystemListeners();
              setCurrentDocumentController(fcdSelected);
            }

            FLDocument doc = myDocument();

            // Switch to the document's canvas mode without restoring the scroll position.
            String canvasMode = doc.getCanvasMode();
            getCanvasComponent().clearDisplayList();
            // Same steps as "select", except the canvas is switched without restoring scroll, the
            // document is synced directly, and no deferred scroll and zoom restore is scheduled.
            if (!setCanvasMode(canvasMode, true)) {
              changeCanvasRecognizers();
            }
            getCanvasComponent().syncDocument();

            // Broadcast a notification - see comment above for "select".
            NotificationCenter.defaultCenter().postNotification(new Notification(SELECTED_DOCUMENT_CHANGED, this));

            doc.setKeepCopysetOnLayout(true);
            doc.setOwnCopysetOnLayout(true);
            doc.setNeedsLayout(false, new HashSet<>(doc.selection()));

            resetRedoUndoToolbarButton(doc);
            syncControlsToDocument();
            setGraphHoisted(doc.getHoistKey());
            mClassOperations.getSyncDomainVisibilitySubMenuRunnable(true).run();
          }
        } else if (e.getActionCommand().equals("close")) {
          FLDocumentController fcdClose = (FLDocumentController)tab.getCloseProxy();
          // The tab is removed only when performClose reports that the document was closed.
          if (performClose(true, fcdClose.myDocument())) {
            removeTab(fcdClose);
          }
        }
      });

      _documentTabBar = new Box(BoxLayout.X_AXIS);
      _documentTabBar.add(tabBar);
      _documentTabBar.add(Box.createHorizontalGlue());
      _documentTabBar.setVisible(false);
    }
    return _documentTabBar;
  }


  /**
   * Relies on the TabBar being child 0 of the box built by getDocumentTabBar.
   */
  public TabBar getTabBar() {
    return (TabBar)getDocumentTabBar().getComponent(0);
  }


  /**
   * Falls back to the graph component before getDocumentArea or switchCanvas has chosen one.
   */
  public CanvasComponent getCanvasComponent() {
    if (mVisibleCanvasComponent == null)
      mVisibleCanvasComponent = getGraphComponent();

    return mVisibleCanvasComponent;
  }


  public PanningScrollPane getCanvasScroller() {
    if (mVisibleCanvasScroller == null)
      mVisibleCanvasScroller = getGraphScroller();

    return mVisibleCanvasScroller;
  }


  /**
   * The graph viewport listener records the scroll position in the document only while the graph
   * is the visible canvas, this window's current controller is the selected tab, and no
   * scroll-and-zoom restore is running.
   */
  private PanningScrollPane getGraphScroller() {
    if (_graphScroller == null) {
      GraphComponent graphComponent = getGraphComponent();
      _graphScroller = new PanningScrollPane(graphComponent, 22, 32);

      _graphScroller.getViewport().setBackground(myDocument().getDisplayTheme().getBackgroundColor().asColor());

      // Add zoom slider to bottom of window, as a horizontal scrollbar
      _graphScroller.setHorizontalControl(createZoomSlider(graphComponent.getZoomSlider(), true));

      addGestureRecognizers(graphComponent);

      graphComponent.getViewport().addChangeListener(e -> {
        if (mVisibleCanvasComponent == getGraphComponent()) {
          // For now, if we're not in foreground, bail.
          if (getDocumentControllers().size() > 1) {
            FLDocumentController fcdCurr = (FLDocumentController) getTabBar().getSelectedProxy();
            if (myDocument().myDocumentController() != fcdCurr) return;
          }

          if (!mPerformingSetScrollAndZoom) {
            myDocument().setGraphScrollPos(
              new Point2(
                getGraphScroller().getHorizontalScrollBar().getValue(),
                getGraphScroller().getVerticalScrollBar().getValue()
              )
            );
          }
        }
      });
    }
    return _graphScroller;
  }


  /**
   * Reads the visible scroller's scrollbar values, so the result is in scroller pixels for
   * whichever canvas is shown.
   */
  public Point2 getCanvasScrollPosition() {
    return new Point2(
      getCanvasScroller().getHorizontalScrollBar().getValue(),
      getCanvasScroller().getVerticalScrollBar().getValue()
    );
  }


  /**
   * Sets the zoom first, then the scroll position, because the scroll range depends on the zoom.
   * The viewport's scroll mode is set to SIMPLE_SCROLL_MODE and then put back before scrolling.
   * The finally block clears the guard even if a step throws. A nested call returns at once.
   */
  public void setGraphScrollAndZoom(Point2i aScrollPosition, double aZoomFraction) {
    if (mPerformingSetScrollAndZoom) return;
    mPerformingSetScrollAndZoom = true;
    try {
      CanvasComponent cc = internalGetGraphComponent();
      cc.setZoomFraction(aZoomFraction);

      cc.getZoomFraction();
      JScrollPane ptsp = cc.getScrollPane();
      int particularScrollMode = ptsp.getViewport().getScrollMode();
      ptsp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
      cc.getViewport();
      ptsp.getViewport().setScrollMode(particularScrollMode);

      cc.setScrollPos(aScrollPosition);
    } finally {
      mPerformingSetScrollAndZoom = false;
    }
  }


  /**
   * Same steps as setGraphScrollAndZoom, applied to the chart component.
   */
  public void setChartScrollAndZoom(Point2i aScrollPosition, double aZoomFraction) {
    if (mPerformingSetScrollAndZoom) return;
    mPerformingSetScrollAndZoom = true;
    try {
      CanvasComponent cc = internalGetChartComponent();
      cc.setZoomFraction(aZoomFraction);

      cc.getZoomFraction();
      JScrollPane ptsp = cc.getScrollPane();
      int particularScrollMode = ptsp.getViewport().getScrollMode();
      ptsp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
      cc.getViewport();
      ptsp.getViewport().setScrollMode(particularScrollMode);

      cc.setScrollPos(aScrollPosition);
    } finally {
      mPerformingSetScrollAndZoom = false;
    }
  }


  /**
   * Built on first use. If the document's inspector settings store "sidebar" visibility as
   * anything but "true" (case-insensitive), the toggle action runs after pending events to hide
   * it; e.g. "no" hides it, and a missing entry leaves it shown.
   */
  public InspectorSidebar getSidebarArea() {
    if (_sidebarArea == null) {
      _sidebarArea = new InspectorSidebar(SIDEBAR_WIDTH, this);

      // Hide the sidebar if the document saved it as hidden.
      HashMap<String, String> sidebarSettings = (HashMap<String, String>)myDocument().getInspectorSettings().get("sidebar");
      if (sidebarSettings != null) {
        String visible = sidebarSettings.get("visibility");
        if (visible != null && !Boolean.parseBoolean(visible)) {
          SwingUtilities.invokeLater(
              () -> getActions().getToggleSidebarVisibleAction().actionPerformed(null));
        }
      }

      // Deferred so that the actions and the sidebar are both fully built before the show/hide
      // inspector actions and the element inspector are synced.
      SwingUtilities.invokeLater(() -> {
        getActions().syncShowHideInspectorActions(_sidebarArea);
        getSidebarArea().getElementInspector().selectionChanged();
      });
    }
    return _sidebarArea;
  }


  /**
   * Divider 8 pixels wide at 270 + 8 + 6 = 284, remembered as the width to restore. The sidebar's
   * minimum width is 270 + 8 + 20 / 5 = 282, and each scroller's minimum width is 420.
   */
  private JSplitPane getDocumentArea() {
     if (_documentArea == null) {
      _documentArea = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getSidebarArea(), getGraphBox());

      _documentArea.setDividerSize(8);
      _documentArea.setDividerLocation(SIDEBAR_WIDTH + _documentArea.getDividerSize() + 6);
      _lastDividorWidth = _documentArea.getDividerLocation();
      mVisibleCanvasComponent = getGraphComponent();
      mVisibleCanvasScroller = getGraphScroller();
      getSidebarArea().getNavigationInspector().setCanvasComponent(mVisibleCanvasComponent);

      getSidebarArea().setMinimumSize(new Dimension(SIDEBAR_WIDTH + _documentArea.getDividerSize() + FINGER_GAP / 5, 50));
      getGraphScroller().setMinimumSize(new Dimension(420, 50));

      // A move of the scroller, for example when the divider shifts it, is forwarded to the
      // canvas's listeners as a resize so the canvas recomputes its layout. Hidden scrollers are
      // skipped.
      getGraphScroller().addComponentListener(new ComponentAdapter() {
        @Override
        public void componentMoved(ComponentEvent e) {
          if (!e.getComponent().isVisible()) {
            return;
          }

          // Tell the canvas to recalculate as if it had been resized.
          ComponentListener[] ctl = getGraphComponent().getComponentListeners();
          for (ComponentListener aCtl1 : ctl) {
            aCtl1.componentResized(new ComponentEvent(getGraphComponent(), ComponentEvent.COMPONENT_RESIZED));
          }
        }
      });

      getChartScroller().setMinimumSize(new Dimension(420, 50));

      getChartScroller().addComponentListener(new ComponentAdapter() {
        @Override
        public void componentMoved(ComponentEvent e) {
          if (!e.getComponent().isVisible()) {
            return;
          }

          // Tell the canvas to recalculate as if it had been resized.
          ComponentListener[] ctl = getChartComponent().getComponentListeners();
          for (ComponentListener aCtl1 : ctl) {
            aCtl1.componentResized(new ComponentEvent(getChartComponent(), ComponentEvent.COMPONENT_RESIZED));
          }
        }
      });


      // While the sidebar is hidden, dragging the divider past 16 pixels (FINGER_GAP * 0.8) shows
      // it again through the toggle action, tagged with the command "USER".
      _documentArea.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
        if (!getSidebarArea().isVisible()) {
          if (_documentArea.getDividerLocation() > FINGER_GAP * 0.8) {
            Action responseAreaAction =
              getActions().getToggleSidebarVisibleAction();
            responseAreaAction.
                actionPerformed(
                  new ActionEvent(responseAreaAction, ActionEvent.ACTION_FIRST, "USER"));
          }
        }
      });
    }
    return _documentArea;
  }


  /**
   * The toolbar sits at the line start of a BorderLayout panel; its controls are added once, on
   * first creation.
   */
  private JPanel getToolbarArea() {
    if (_toolbarArea == null) {
      _toolbarArea = new JPanel(new BorderLayout());
      _toolbarArea.add(getToolbar(), BorderLayout.BEFORE_LINE_BEGINS);
      addToolbarControls();
    }
    return _toolbarArea;
  }


  /**
   * Passing 0 to getManageButton and getLoginButton makes both return their buttons, never null,
   * so they can be added here. The 24-pixel strut fixes the bar's height, and the meter is 140x16
   * at the line end.
   */
  private JPanel getStatusArea() {
    if (_statusArea == null) {
      _statusArea = new JPanel(new BorderLayout());
      Box statusAreaNorth = new Box(BoxLayout.X_AXIS);
      statusAreaNorth.add(getWarningLabel());
      statusAreaNorth.add(getManageButton(0));
      statusAreaNorth.add(getLoginButton(0));
      _statusArea.add(statusAreaNorth, BorderLayout.BEFORE_LINE_BEGINS);
      _statusArea.add(Box.createVerticalStrut(24), BorderLayout.CENTER);
      JComponent memoryMeter = getMemoryMeter();
      memoryMeter.setBorder(new EmptyBorder(4, WARNING_GAP - 2, 4, WARNING_GAP + 4));
      memoryMeter.setPreferredSize(new Dimension(140, 16));
      _statusArea.add(memoryMeter, BorderLayout.AFTER_LINE_ENDS);
    }
    return _statusArea;
  }



  /**
   * pack gives the frame its preferred size; setInitialWindowSize later replaces it with saved or
   * default bounds.
   */
  private void setupGUI() {
    Container contentPane = getFrame().getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(getToolbarArea(), BorderLayout.PAGE_START);
    contentPane.add(getDocumentArea(), BorderLayout.CENTER);
    contentPane.add(getStatusArea(), BorderLayout.SOUTH);
    getFrame().pack();
  }


  /**
   * Focus chain: canvas, then title field; annotation area, then graph zoom slider; each slider,
   * then the first toolbar item. Disabling traversal keys on the canvases delivers Tab and
   * Shift-Tab to them as key events.
   */
  private void setupFocusTraversal() {
    getGraphComponent().setNextFocusableComponent(getTitleField());
    getChartComponent().setNextFocusableComponent(getTitleField());
    getAnnotationTextArea().setNextFocusableComponent(getGraphComponent().getZoomSlider());
    getGraphComponent().getZoomSlider().setNextFocusableComponent(getToolbar().getComponent(0));
    getChartComponent().getZoomSlider().setNextFocusableComponent(getToolbar().getComponent(0));

    getGraphComponent().setFocusTraversalKeysEnabled(false);
    getChartComponent().setFocusTraversalKeysEnabled(false);
  }


  /**
   * Requests focus now and again after pending events. With promptUser the annotation area flashes
   * from yellow back to its own background.
   */
  public void giveFocusToNoteField(final boolean promptUser) {
    getAnnotationTextArea().requestFocusInWindow();

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        getAnnotationTextArea().requestFocusInWindow();
        if (promptUser) {
          Component component = getAnnotationTextArea();
          // The animation is static and created once. Its end colour is reset on each use to the
          // component's current background.
          if (annotationTextAreaAnimation == null) {
            annotationTextAreaAnimation = new BackgroundColorChangeAnimation(25,
                component,
                new ColorRGB(1.0, 1.0, 0.0),
                null,
                0.1);
          }
          annotationTextAreaAnimation.setEndColor(new ColorRGB(component.getBackground()));
          annotationTextAreaAnimation.resetAndStart();
        }
      }
    });
  }


  /**
   * Every recognizer is bound to the current controller and the given canvas, so after a
   * controller change they must be rebuilt. Only a chart's row header gets the extra chart
   * recognizer. The enter/exit recognizer is placed at the front of the manager's list.
   */
  private void addGestureRecognizers(CanvasComponent canvasComponent) {
    canvasComponent.setGestureManager(mGestureManager);
    FLDocumentController fcdSelf = myDocumentController();
    mGestureManager.addRecognizer(
        new FLPressGestureRecognizer(
          mGestureManager,
          fcdSelf,
          canvasComponent));
    mGestureManager.addRecognizer(
        new FLClickGestureRecognizer(
          mGestureManager,
          fcdSelf,
          canvasComponent));
    mGestureManager.addRecognizer(
        new FLDragGestureRecognizer(
          mGestureManager,
          fcdSelf,
          canvasComponent));

    // Only the chart component has a row header view for the chart recognizer.

    if (canvasComponent instanceof ChartComponent) {
      ChartComponent.RowPanel tableView =
          (ChartComponent.RowPanel) canvasComponent.getRowHeaderView();
      tableView.setGestureManager(mGestureManager);
      mGestureManager.addRecognizer(
          new FLChartGestureRecognizer(
            mGestureManager,
            fcdSelf,
            tableView));
    }

    mGestureManager.addRecognizer(
        new FLKeystrokeGestureRecognizer(
          mGestureManager,
          fcdSelf));

    mGestureManager.addRecognizerToFront(
        new FLEnterExitGestureRecognizer(
          mGestureManager,
          fcdSelf,
          canvasComponent));
  }


  /**
   * Derived from the visible scroller, not from the document's stored mode.
   */
  public String getCanvasMode() {
    return mVisibleCanvasScroller == getGraphScroller()
           ? "graph"
           : "chart";
  }


  public boolean setCanvasMode(String aCanvasMode) {
    return setCanvasMode(aCanvasMode, false);
  }


  /**
   * Switches only when the requested mode differs from the one shown; e.g. "chart" while the graph
   * is shown switches and returns true. Any other string never switches but is still stored in the
   * document.
   */
  public boolean setCanvasMode(String aCanvasMode, boolean fNoRestoreScrollPos) {
    boolean fChanged = false;

    if ((aCanvasMode.equals("graph") &&
          mVisibleCanvasScroller == getChartScroller()) ||
        (aCanvasMode.equals("chart") &&
          mVisibleCanvasScroller == getGraphScroller())) {
      switchCanvas(fNoRestoreScrollPos);
      syncIncrementalLayoutToCanvasMode();
      fChanged = true;
    }
    ((FLDocumentController)documentController()).myDocument().setCanvasMode(aCanvasMode);

    return fChanged;
  }


  /**
   * For a controller that isn't the current one, only the document's mode changes; the canvases
   * stay as they are.
   */
  public boolean setCanvasMode(FLDocumentController aFCD, String aCanvasMode) {
    boolean rs = false;
    if (documentController() == aFCD) {
      rs = setCanvasMode(aCanvasMode);
    } else {
      aFCD.myDocument().setCanvasMode(aCanvasMode);
      syncIncrementalLayoutToCanvasMode();
    }
    return rs;
  }


  /**
   * Switches unconditionally and then stores the mode now visible.
   */
  public void toggleCanvasMode() {
    switchCanvas(false);
    ((FLDocument)documentController().document()).setCanvasMode(getCanvasMode());
    syncIncrementalLayoutToCanvasMode();
  }


  /**
   * Rebuilds recognizers on the same canvas after clearing the gesture managers of the canvas and,
   * for a chart, its row header.
   */
  public void changeCanvasRecognizers() {
    mGestureManager.clearRecognizers();

    mVisibleCanvasComponent.setGestureManager(null);
    if (mVisibleCanvasComponent instanceof ChartComponent) {
      ChartComponent.RowPanel tableView =
          (ChartComponent.RowPanel)mVisibleCanvasComponent.getRowHeaderView();
      tableView.setGestureManager(null);
    }

    addGestureRecognizers(mVisibleCanvasComponent);
  }


  /**
   * Steps: capture the old scroller's bounds, detach recognizers, hide the old scroller, pick the
   * target's saved scroll and zoom, relabel the toggle action, show the new scroller at the same
   * bounds, sync and lay out the document, then restore scroll unless told not to.
   */
  public void switchCanvas(boolean fNoRestoreScrollPos) {
    Point2 ptsc;
    double dZoom;

    FLDocument doc = myDocument();

    Rectangle bounds = mVisibleCanvasScroller.getBounds();

    mGestureManager.clearRecognizers();

    mVisibleCanvasComponent.setGestureManager(null);
    if (mVisibleCanvasComponent instanceof ChartComponent) {
      ChartComponent.RowPanel tableView =
          (ChartComponent.RowPanel)mVisibleCanvasComponent.getRowHeaderView();
      tableView.setGestureManager(null);
    }

    // "Remove" the current visible scroller by making it invisible.

    mVisibleCanvasScroller.setVisible(false);

    if (mVisibleCanvasScroller == getGraphScroller()) {
      // Switching to the chart: restore the chart's saved scroll position and zoom.
      ptsc = doc.getChartScrollPos();
      dZoom = doc.getChartZoomFraction();

      mVisibleCanvasScroller = getChartScroller();
      mVisibleCanvasComponent = getChartComponent();

      // The toggle action is renamed to the opposite view, so while the chart is shown it reads
      // "show graph".
      Action toggleCanvasViewAction = mActions.getCanvasViewAction();
      toggleCanvasViewAction.
          putValue(Action.NAME,
              ActionResource.extractName(
                bndl.getString(
                  "fl.menu.show.graph.view"
                )
              )
          );
    } else {
      // Switching to the graph: restore the graph's saved scroll position and zoom.
      ptsc = doc.getGraphScrollPos();
      dZoom = doc.getGraphZoomFraction();

      mVisibleCanvasScroller = getGraphScroller();
      mVisibleCanvasComponent = getGraphComponent();

      Action toggleCanvasViewAction = mActions.getCanvasViewAction();
      toggleCanvasViewAction.
          putValue(Action.NAME,
                   ActionResource.extractName(bndl.getString("fl.menu.show.chart.view"))
          );
    }

    Action toggleCanvasViewAction = mActions.getCanvasViewAction();
    // An action marked "Show Icon" gets the pro marker icon again after its name changes.
    if (toggleCanvasViewAction.getValue("Show Icon") != null) {
      toggleCanvasViewAction
        .putValue(Action.LARGE_ICON_KEY, FLApplication.getProMarkerIcon());
      toggleCanvasViewAction
        .putValue(Action.SMALL_ICON, FLApplication.getProMarkerIcon());
    }

    // "Add" the visible scroller and give it its bounds.

    mVisibleCanvasScroller.setVisible(true);

    addGestureRecognizers(mVisibleCanvasComponent);

    mVisibleCanvasScroller.setBounds(bounds);

    // Now synchronize our change with the document.
    mVisibleCanvasComponent.syncDocument();

    // Find shading is turned off, and a layout keeping the copyset and a copy of the selection is
    // requested for the newly shown canvas.
    doc.setRenderWithFindShading(false);
    doc.setKeepCopysetOnLayout(true);
    doc.setOwnCopysetOnLayout(true);
    doc.setNeedsLayout(false, new HashSet<>(doc.selection()));

    getSidebarArea().getNavigationInspector().setCanvasComponent(mVisibleCanvasComponent);

    // Each canvas component has its own zoom slider, so fix the focus order of the
    // annotation text area.
    getAnnotationTextArea().setNextFocusableComponent(mVisibleCanvasComponent.getZoomSlider());

    // With fNoRestoreScrollPos set, the new canvas keeps whatever scroll position it already has.
    if (!fNoRestoreScrollPos) {
      deferSetScrollAndZoom(ptsc, dZoom);
    }
  }


  public void giveFocusToCanvasComponent() {
    giveFocusToCanvasComponent(false);
  }


  /**
   * Clipboard actions are adjusted whenever focus is requested, or when forceAdjust is set and the
   * canvas already holds focus.
   */
  public void giveFocusToCanvasComponent(boolean forceAdjust) {
    CanvasComponent cc = getCanvasComponent();
    if (!cc.hasFocus()) {
      cc.requestFocusInWindow();
      EditMenu.adjustClipboardActions(cc);
    } else if (forceAdjust) {
      EditMenu.adjustClipboardActions(cc);
    }
  }



  /**
   * Clearing the user-action warning re-evaluates the status bar and shows the registration text
   * once the queue is empty.
   */
  public void updateWatermark() {
    clearWarning();
  }


  /**
   * Zoom to fit, full size, a separator, then the ten zoom actions.
   */
  private JPopupMenu getZoomLevelMenu() {
    if (_zoomLevelMenu == null) {
      _zoomLevelMenu = new RPopupMenu();
      _zoomLevelMenu.add(mActions.getZoomToFitAction());
      _zoomLevelMenu.add(mActions.getZoomFullSizeAction());
      _zoomLevelMenu.add(SEPARATOR);
      Action[] zoomActions = getZoomActions();
      for (Action action : zoomActions) {
        _zoomLevelMenu.add(action);
      }
    }
    return _zoomLevelMenu;
  }


  public Action[] getZoomActions() {
    if (_zoomActions == null) {
      // row counts up as each slot is filled, ending at 10.
      int row = 0;

      _zoomActions = new Action[10];
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.in", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            performZoomIn();
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.out", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            performZoomOut();
          }
        };
      _zoomActions[row++] = SEPARATOR;
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.400", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(4.0);
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.300", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(3.0);
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.200", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(2.0);
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.100", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(1.0);
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.50", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(0.5);
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.33", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(0.333);
          }
        };
      _zoomActions[row++] =
        new ResAction(new ActionResource("fl.zoom.25", FLRes.r)) {
          private static final long serialVersionUID = 1L;
          @Override
          public void actionPerformed(ActionEvent e) {
            getCanvasComponent().setZoomFraction(0.25);
          }
        };
    }
    return _zoomActions;
  }


  /**
   * Snaps up to the next preset. For example 0.3 becomes 0.33, 0.333 becomes 0.5, 0.95 becomes 1,
   * 1.0 becomes 2.0, and anything at or above 2.9, including 4.0, becomes 4.0.
   */
  public void performZoomIn() {
    double oldZoomFraction = getCanvasComponent().getZoomFraction();
    double newZoomFraction = 0;
    if (oldZoomFraction < 0.32) {
      newZoomFraction = 0.33;
    } else if (oldZoomFraction < 0.47) {
      newZoomFraction = 0.5;
    } else if (oldZoomFraction < 0.96) {
      newZoomFraction = 1;
    } else if (oldZoomFraction < 1.9) {
      newZoomFraction = 2.0;
    } else if (oldZoomFraction < 2.9) {
      newZoomFraction = 3.0;
    } else {
      newZoomFraction = 4.0;
    }
    getCanvasComponent().setZoomFraction(newZoomFraction);
  }


  /**
   * Snaps down to the next preset. For example 4.0 becomes 3, 1.0 becomes 0.5, 0.5 becomes 0.33,
   * and anything at or below 0.35, including 0.333, becomes 0.25, the lowest step.
   */
  public void performZoomOut() {
    double oldZoomFraction = getCanvasComponent().getZoomFraction();
    double newZoomFraction = 0;
    if (oldZoomFraction > 3.1) {
      newZoomFraction = 3;
    } else if (oldZoomFraction > 2.1) {
      newZoomFraction = 2.0;
    } else if (oldZoomFraction > 1.1) {
      newZoomFraction = 1;
    } else if (oldZoomFraction > 0.56) {
      newZoomFraction = 0.5;
    } else if (oldZoomFraction > 0.35) {
      newZoomFraction = 0.33;
    } else {
      newZoomFraction = 0.25;
    }
    getCanvasComponent().setZoomFraction(newZoomFraction);
  }


  /**
   * Fixed-size component that paints an icon at (0, 0) and fires a "down" ActionEvent to its
   * listeners on mouse press.
   */
  static class ClickableIcon extends JComponent {
    Icon icon;
    Dimension dim;
    LinkedList<ActionListener> actionListeners;

    ClickableIcon(Icon icon) {
      actionListeners = new LinkedList<>();
      this.icon = icon;
      dim = new Dimension(this.icon.getIconWidth(), this.icon.getIconHeight());
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // The event is built only when a listener exists, and the same instance goes to every
          // listener.
          ActionEvent event = null;
          for (ActionListener al : actionListeners) {
            if (event == null) {
              event = new ActionEvent(ClickableIcon.this, ActionEvent.ACTION_FIRST, "down");
            }
            al.actionPerformed(event);
          }
        }
      });
    }

    void addActionListener(ActionListener a) {
      actionListeners.add(a);
    }

    void removeActionListener(ActionListener a) {
      actionListeners.remove(a);
    }

    public Dimension getMinumumSize() {
      return dim;
    }

    @Override
    public Dimension getPreferredSize() {
      return dim;
    }

    @Override
    public Dimension getMaximumSize() {
      return dim;
    }

    @Override
    public void paint(Graphics g) {
      icon.paintIcon(this, g, 0, 0);
    }
  }


  /**
   * Builds the zoom control panel around the given slider.  When
   * useZoomListener is set, zoom changes of the graph and chart components
   * are stored in the current document, and alt-wheel zooms the canvas.
   */
  public JPanel createZoomSlider(JSlider zoomSlider, boolean useZoomListener) {
    JPanel zoomPane = new JPanel(new BorderLayout());
    Icon zoomInImage = FLRes.r.getSVGIcon("ZoomIn.svg", 16.0f);
    Icon zoomOutImage = FLRes.r.getSVGIcon("ZoomOut.svg", 16.0f);
    final ClickableIcon zoomInIcon = new ClickableIcon(zoomInImage);
    final ClickableIcon zoomOutIcon = new ClickableIcon(zoomOutImage);
    // Both icons open the zoom level menu at the pressed icon's top-left in screen coordinates.
    // Showing it is deferred until the press has been handled.
    ActionListener showZoomLevelMenuListener = e -> {
      JPopupMenu zoomMenu = getZoomLevelMenu();
      Component c = (Component)e.getSource();
      zoomMenu.setInvoker(c);

      Point2 loc = AWT.convertComponentToScreen(c, Point2.ZERO);
      zoomMenu.setLocation((int)loc.x, (int)loc.y);
      SwingUtilities.invokeLater(() -> zoomMenu.setVisible(true));
    };
    zoomInIcon.addActionListener(showZoomLevelMenuListener);
    zoomOutIcon.addActionListener(showZoomLevelMenuListener);
    zoomPane.add(zoomOutIcon, BorderLayout.BEFORE_LINE_BEGINS);
    zoomPane.add(zoomInIcon, BorderLayout.AFTER_LINE_ENDS);
    zoomSlider.setToolTipText(bndl.getString("fl.zoom.to.selection"));

    Platform.getPlatform().installCustomSliderUI(zoomSlider);

    zoomPane.add(zoomSlider, BorderLayout.CENTER);
    BorderUtils.addEmptyBorder(zoomPane, 0, FINGER_GAP / 5, 0, FINGER_GAP / 5);

    if (useZoomListener) {
      // Shared by the graph and chart components. It resizes the visible canvas and, when this
      // window's current controller is the selected tab and no restore is running, stores the zoom
      // of the visible kind in the document.
      PropertyChangeListener zoomListener = e -> {
        getCanvasComponent().updateSize();

        // This transfers any changes to the document.  For now, if we're not in
        // foreground, bail.

        boolean fGraphComponent = getCanvasComponent() == _graphComponent;

        if (getDocumentControllers().size() > 1) {
          FLDocumentController fcdCurr =
            (FLDocumentController)getTabBar().getSelectedProxy();
          if (myDocument().myDocumentController() != fcdCurr) {
            return;
          }
        }

        if (!mPerformingSetScrollAndZoom) {
          if (fGraphComponent) {
            myDocument().setGraphZoomFraction(getGraphComponent().getZoomFraction());
          } else {
            myDocument().setChartZoomFraction(getChartComponent().getZoomFraction());
          }
        }
      };
      getGraphComponent().addPropertyChangeListener(
        "ZoomableCanvas.Zoom", zoomListener
      );
      getChartComponent().addPropertyChangeListener(
        "ZoomableCanvas.Zoom", zoomListener
      );

      // Alt-wheel zooms; any other wheel event is passed on to the canvas parent
      // so it still scrolls.

      MouseWheelListener theListener = e -> {
        if (e.getModifiersEx() == MouseWheelEvent.ALT_DOWN_MASK &&
          e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
          int inc10ths = e.getWheelRotation();
          JSlider zoomSlider1 = getCanvasComponent().getZoomSlider();
          zoomSlider1.setValue(zoomSlider1.getValue() - inc10ths * 10);
        } else {
          getCanvasComponent().getParent().dispatchEvent(e);
        }
      };
      getGraphComponent().addMouseWheelListener(theListener);
      getChartComponent().addMouseWheelListener(theListener);
    }
    return zoomPane;
  }


  /**
   * Vertical box of buttons and a check box that drive the document's monkey(); it starts hidden.
   */
  private Box createMonkeyControls() {
    Box controls = new Box(BoxLayout.PAGE_AXIS);
    controls.add(Box.createVerticalStrut(8));

    JButton nextMutationButton = new JButton("Next Mutation");
    nextMutationButton.addActionListener(e -> myDocument().monkey().nextMutation());
    controls.add(nextMutationButton);

    JButton nextRandseedButton = new JButton("Next Randseed");
    nextRandseedButton.addActionListener(e -> myDocument().monkey().nextRandseed());

    controls.add(nextRandseedButton);
    autoMutateCheckBox = new JCheckBox("Auto-mutate");

    autoMutateCheckBox.addItemListener(e -> myDocument().monkey().setAutoMutate(autoMutateCheckBox.isSelected()));

    controls.add(autoMutateCheckBox);
    controls.setVisible(false);
    return controls;
  }


  private JCheckBox autoMutateCheckBox;


  /**
   * Returns the box's visibility after the change.
   */
  boolean toggleMonkeyControls(boolean fVisible) {
    mMonkeyBox.setVisible(fVisible);
    return mMonkeyBox.isVisible();
  }


  boolean isMonkeyVisible() {
    return mMonkeyBox.isVisible();
  }


  /**
   * Refreshes both selection-driven inspectors and then the insert-entity action.
   */
  public void selectionChanged() {
    getSidebarArea().getElementInspector().selectionChanged();
    getSidebarArea().getUserDefinedAttributesInspector().selectionChanged();
    this.syncInsertEntityActionToSelection();
  }


  /**
   * Insert is enabled only when exactly one element is selected and it is an edge that is not a
   * back edge.
   */
  private void syncInsertEntityActionToSelection() {
    boolean fEnable = false;

    FLDocument doc = myDocument();
    Set<EID> set = doc.selection();

    if (set.size() == 1) {
      EID eid = set.iterator().next();
      fEnable = doc.isEdge(eid) && !doc.isBackEdge(eid);
    }

    mActions.getInsertEntityAction().setEnabled(fEnable);
  }


  /**
   * As in every add method here, postDocumentNeedsData runs before the document changes, and focus
   * returns to the canvas afterwards.
   */
  public void newGroup() {
    postDocumentNeedsData();
    myDocument().groupSelection();
    getCanvasComponent().requestFocusInWindow();
  }


  public void print() {
    print(true);
  }


  /**
   * With showGUI the preview dialog appears, else the print goes straight to the print dialog.
   * Menus are refreshed afterwards, since the preview can change print state.
   */
  public void print(boolean showGUI) {
    PrinterJob printerJob = PrinterJob.getPrinterJob();

    PrintPreferences printPrefs = myDocument().getPrintPreferences(printerJob);
    PrintPreview printPreview = PrintPreview.createPrintPreview(
      myDocumentController(), getCanvasComponent(), printerJob, printPrefs);
    if (showGUI) {
      printPreview.showDialog();
    } else {
      printPreview.directlyPrint();
    }
    // Menus are refreshed after printing, because the preview can change print state.
    myDocumentController().refreshMenuBar();
  }


  Action[] getSelectActions() {
    return new Action[]{mActions.getSelectAllAction(), mActions.getDeselectAction()};
  }


  /**
   * With a text component focused, moving the dot onto the mark collapses the text selection and
   * leaves the document selection alone. Otherwise the document selection is cleared.
   */
  void deselect() {
    Component c =
      KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    if (c instanceof JTextComponent) {
      Caret caret = ((JTextComponent)c).getCaret();
      caret.setDot(caret.getMark());
    } else {
      myDocument().clearSelection();
    }
  }


  /**
   * Selects all text in a focused text component, otherwise every element of the document.
   */
  void selectAll() {
    Component c =
      KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    if (c instanceof JTextComponent) {
      ((JTextComponent)c).selectAll();
    } else {
      myDocument().selectAll();
    }
  }


  /**
   * With no class selected in the domain tree, the document adds an entity of its default kind.
   */
  public void addEntityOfSelectedClass(boolean fForceAddEntityAsSuccessor) {
    postDocumentNeedsData();
    EntityClass entityClass = getDomainClassTreeControl().getSelectedClass();
    if (entityClass == null) {
      myDocument().addEntity(fForceAddEntityAsSuccessor);
    } else {
      myDocument().addEntity(entityClass, fForceAddEntityAsSuccessor);
    }
    getCanvasComponent().requestFocusInWindow();
  }


  /**
   * Same as addEntityOfSelectedClass but with a title; the class form passes false as its last
   * argument.
   */
  public void addEntityOfSelectedClassWithTitle(
    String title, boolean fForceAddEntityAsSuccessor, boolean fShouldEditLater) {
    postDocumentNeedsData();
    EntityClass entityClass = getDomainClassTreeControl().getSelectedClass();
    if (entityClass == null) {
      myDocument().addEntity(title, fForceAddEntityAsSuccessor, fShouldEditLater);
    } else {
      myDocument().addEntity(entityClass, title, fForceAddEntityAsSuccessor, fShouldEditLater, false);
    }
    getCanvasComponent().requestFocusInWindow();
  }


  void insertEntityOfSelectedClass() {
    postDocumentNeedsData();
    EntityClass entityClass = getDomainClassTreeControl().getSelectedClass();
    if (entityClass == null) {
      myDocument().insertEntity();
    } else {
      myDocument().insertEntity(entityClass);
    }
    getCanvasComponent().requestFocusInWindow();
  }


  /**
   * Adds one entity per non-blank line of the text, stripping a bullet prefix shared by every
   * line, and wraps all additions in one undo step named for adding entities.
   */
  void addEntitiesFromList(String description) {
    FLDocument doc = myDocument();
    postDocumentNeedsData();
    EID parentElement = null;

    // Verify the selection has a single parent.

    for (EID seid : doc.selection()) {
      // A common parent is kept only if every selected entity or junctor has the same parent. One
      // without a parent, or a second distinct parent, gives null. Other selected elements are
      // ignored.
      if (doc.isEntity(seid) || doc.isJunctor(seid)) {
        if (!doc.hasParent(seid)) {
          parentElement = null;
          break;
        }
        Vertex sv = doc.getParent(doc.vertexForKey(seid));
        if (parentElement == null) {
          parentElement = sv.eid();
        } else if (!parentElement.equals(sv.eid())) {
          parentElement = null;
          break;
        }
      }
    }

    // Here we create one undo coalescence session for all of the entities.
    // Then we add entities, each with the proper title from the list.

    boolean textEntered = false;
    int commonBulletLength = 0;

    // "\r\n" and lone "\r" become "\n". split drops trailing empty strings, so a description of
    // only line breaks gives an empty array and the method returns at once.
    String[] list = description.replaceAll("(\r\n)|\r", "\n").split("\n");

    if (list.length == 0) {
      return;
    } else {
      for (int i = 0; i < list.length; i++) {
        list[i] = list[i].trim();
      }

      // The prefix is taken from the first line up to its first letter or digit; e.g. "- Apple"
      // gives "- " with length 2, and "1. one" gives length 0.
      if (list.length > 1) {
        // First, figure out a common prefix for all lines.  We arrive at this by using
        // each code point on the first line, and then iterating through the code point
        // iterator on the other items.

        Vector<Integer> bulletCodePoints = new Vector<>();
        PrimitiveIterator.OfInt ci = list[0].codePoints().iterator();
        while (ci.hasNext()) {
          int codepoint = ci.next();
          if (Character.isLetterOrDigit(codepoint)) {
            break;
          }
          bulletCodePoints.add(codepoint);
          commonBulletLength++;
        }

        // If there is a bullet, check the other items for a common prefix.

        if (commonBulletLength > 0) {
          // Each other line is compared code point by code point. A mismatch, an earlier letter or
          // digit, or a shorter line lowers the length; e.g. "- Apple", "- Pear", "* Plum" ends at
          // 0.
          for (int i = 1; i < list.length; i++) {
            PrimitiveIterator.OfInt di = list[i].codePoints().iterator();
            int currBulletLength = 0;
            while (currBulletLength < commonBulletLength && di.hasNext()) {
              int codepoint = di.next();
              if (Character.isLetterOrDigit(codepoint)) {
                break;
              }
              if (codepoint != bulletCodePoints.get(currBulletLength)) {
                commonBulletLength = currBulletLength;
                break;
              }
              currBulletLength++;
            }
            if (currBulletLength < commonBulletLength) {
              commonBulletLength = currBulletLength;
            }
            // Once no common prefix is left, the remaining lines need not be checked.
            if (commonBulletLength == 0) break;
          }
        }

        // We have the common prefix length.  Remove it from each line.

        if (commonBulletLength > 0) {
          // The char offset is measured on the first line and applied to all lines, which works
          // because every line starts with the same code points up to that length.
          int prefixOffsetInKey = list[0].offsetByCodePoints(0, commonBulletLength);
          for (int i = 0; i < list.length; i++) {
            list[i] = list[i].substring(prefixOffsetInKey);
          }
        }
      }

      for (String entityTitle : list) {
        if (entityTitle.length() > 0) {
          // The undo session opens at the first non-empty title, so a list of only blank lines
          // leaves no empty undo step.
          if (!textEntered) {
            doc.beginCoalesceUndo();
            textEntered = true;
          }

          addEntityOfSelectedClassWithTitle(entityTitle, doc.isAddEntityAsSuccessor(), false);

          // After each add, the first unparented entity in the pending selection is given the
          // common parent.
          if (parentElement != null) {
            for (EID eid : doc.pendingSelection()) {
              if (doc.isEntity(eid)) {
                if (!doc.hasParent(eid)) {
                  doc.setParent(eid, parentElement);
                  break;
                }
              }
            }
          }
        }
      }

      if (textEntered) {
        doc.endCoalesceUndo(FLRes.r.get("fl.command.add.entity"));
      }

      getCanvasComponent().requestFocusInWindow();
    }
  }


  /**
   * The call order here is the left-to-right order of the toolbar.
   */
  private void addToolbarControls() {
    addNewEntityToolbarButton();
    addInsertEntityToolbarButton();
    addAddEntityAsSuccessorToolbarButton();
    addQuickCaptureToolbarButton();
    addToolbarSeparator();
    addNewGroupToolbarButton();
    addToolbarSeparator();
    addToggleConfidenceSpinnersToolbarButton();
    addToggleEdgeWeightsToolbarButton();
    addToggleEdgeAnnotationsToolbarButton();
    addToggleNoteNumbersToolbarButton();
    addToggleEntityIDToolbarButton();
    addToggleIncrementalLayoutToolbarButton();
    addToolbarSeparator();
    addToggleUserDefinedAttributesToolbarButton();
    addToggleProjectManagementToolbarButton();
    addToggleCriticalPathToolbarButton();
    addToolbarSeparator();
    addFindControls();
  }


  private void addToolbarSeparator() {
    getToolbar().addSeparator();
  }


  private void addNewGroupToolbarButton() {
    getToolbar().addAction(mActions.getNewGroupAction());
  }


  private void addInsertEntityToolbarButton() {
    getToolbar().addAction(mActions.getInsertEntityAction());
  }


  private void addNewEntityToolbarButton() {
    getToolbar().addAction(mActions.getNewEntityAction());
  }


  /**
   * Points the edit menu's undo and redo actions at the given document's undo system, then
   * refreshes that system.
   */
  private void resetRedoUndoToolbarButton(FLDocument fcd) {
    getEditMenu().refreshUndoRedoActions(fcd.getUndoSystem());
    fcd.getUndoSystem().refresh();
  }


  private void addToggleNoteNumbersToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleNoteNumbersAction());
    toggle.addItemListener(e -> myDocument().setNoteNumbersVisible(toggle.isSelected()));
  }


  private void addToggleEdgeAnnotationsToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleEdgeAnnotationsAction());
    toggle.addItemListener(e -> myDocument().setEdgeAnnotationVisible(toggle.isSelected()));
  }


  private void addToggleEdgeWeightsToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleEdgeWeightsAction());
    toggle.addItemListener(e -> myDocument().setEdgeWeightsVisible(toggle.isSelected()));
  }


  private void addToggleConfidenceSpinnersToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleConfidenceSpinnersAction());
    toggle.addItemListener(e -> myDocument().setConfidenceVisible(toggle.isSelected()));
  }


  /**
   * Without feature 2 editable, the toggle shows a restricted tooltip, and when the document has
   * no project start date its selected icon equals its normal one, so it never looks switched on.
   */
  private void addToggleProjectManagementToolbarButton() {
    _projectManagementToggle = getToolbar().addAction(mActions.getToggleProjectManagementAction());
    if (!FLApplication.myApp().isEditable(2)) {
      _projectManagementToggle.setToolTipText(FLRes.r.get("fl.menu.project.management.pro"));
      if (myDocument().getProjectStartDate() == null) {
        _projectManagementToggle.setSelectedIcon(_projectManagementToggle.getIcon());
      }
    }

    // In the restricted case with no start date the toggle is forced off, critical path is
    // disabled and the check is run. Otherwise the state is stored and critical path is enabled
    // only while project management is shown.
    _projectManagementToggle.addItemListener(e -> {
      if (!FLApplication.myApp().isEditable(2) && myDocument().getProjectStartDate() == null) {
        _projectManagementToggle.setSelected(false);
        mActions.getToggleCriticalPathAction().setEnabled(false);
        FLApplication.checkNotCrippled(2);
      } else {
        myDocument().setProjectManagementVisible(_projectManagementToggle.isSelected());
        mActions.getToggleCriticalPathAction().setEnabled(_projectManagementToggle.isSelected());
      }
    });
  }

  /**
   * Gated like project management: it is refused when feature 2 is not editable and the document
   * has no project start date.
   */
  private void addToggleCriticalPathToolbarButton() {
    _criticalPathToggle = getToolbar().addAction(mActions.getToggleCriticalPathAction());
    if (!FLApplication.myApp().isEditable(2)) {
      _criticalPathToggle.setToolTipText(FLRes.r.get("fl.menu.critical.path.pro"));
      if (!myDocument().isCriticalPathVisible()) {
        _criticalPathToggle.setSelectedIcon(_criticalPathToggle.getIcon());
      }
    }

    _criticalPathToggle.addItemListener(e -> {
      if (!FLApplication.myApp().isEditable(2) && myDocument().getProjectStartDate() == null) {
        _criticalPathToggle.setSelected(false);
        FLApplication.checkNotCrippled(2);
      } else {
        myDocument().setCriticalPathVisible(_criticalPathToggle.isSelected());
      }
    });
  }


  private void addToggleIncrementalLayoutToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleIncrementalLayoutAction());
    toggle.addItemListener(e -> myDocument().setLayoutIncrementally(toggle.isSelected()));
  }


  private void addToggleEntityIDToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleEntityIDAction());
    toggle.addItemListener(e -> myDocument().setEntityIDVisible(toggle.isSelected()));
  }


  /**
   * Gated on whether the document has any user-defined attributes instead of a start date.
   */
  private void addToggleUserDefinedAttributesToolbarButton() {
    _userDefinedAttributesToggle = getToolbar().addAction(mActions.getToggleUserDefinedATtributesAction());
    if (!FLApplication.myApp().isEditable(2)) {
      _userDefinedAttributesToggle.setToolTipText(FLRes.r.get("fl.menu.user.defined.attributes.pro"));
      if (!myDocument().hasAnyUserDefinedAttributes()) {
        _userDefinedAttributesToggle.setSelectedIcon(_userDefinedAttributesToggle.getIcon());
      }
    }

    _userDefinedAttributesToggle.addItemListener(e -> {
      if (!FLApplication.myApp().isEditable(2) && !myDocument().hasAnyUserDefinedAttributes()) {
        _userDefinedAttributesToggle.setSelected(false);
        FLApplication.checkNotCrippled(2);
      } else {
        myDocument().setUserDefinedAttributesVisible(_userDefinedAttributesToggle.isSelected());
      }
    });
  }


  /**
   * Each preference listener forwards its new value to an application-wide setter, except the undo
   * level, which goes to this window's undo system.
   */
  private void addPreferenceChangeListeners() {
    PropertyChangeListener spinnerDisplayListener = (property) -> {
      Spinner.DisplayType arg = (Spinner.DisplayType)property.getNewValue();
      FLApplication.myApp().setSpinnerDisplayType(arg);
    };
    FLPreferenceData.SpinnerDisplay.addPropertyChangeListener(spinnerDisplayListener, true);

    PropertyChangeListener edgeColorsListener = (property) -> {
      EdgeShape.Colors arg = (EdgeShape.Colors)property.getNewValue();
      FLApplication.myApp().setEdgeColors(arg);
    };
    FLPreferenceData.EdgeColors.addPropertyChangeListener(edgeColorsListener, true);

    PropertyChangeListener darkModeListener = (property) -> {
      boolean arg = (Boolean)property.getNewValue();
      FLApplication.myApp().setDarkMode(arg);
    };
    FLPreferenceData.DarkMode.addPropertyChangeListener(darkModeListener, true);

    PropertyChangeListener undoLimit = (property) -> {
      int arg = (Integer)property.getNewValue();
      getUndoSystem().setUndoLimit(arg);
    };

    FLPreferenceData.UndoLevel.addPropertyChangeListener(undoLimit, true);

    // This is the autoedit new entity title preference listener.

    PropertyChangeListener autoeditNewEntityTitles = (property) -> {
      boolean arg = (Boolean)property.getNewValue();
      FLApplication.myApp().setAutoeditNewEntityTitles(arg);
    };
    FLPreferenceData.AutoeditNewEntityTitles.addPropertyChangeListener(autoeditNewEntityTitles, true);
  }


  /**
   * Live search counts as on whenever the attribute is present, whatever its value.
   */
  public RPopupMenu getFindReplacePopupMenu() {
    if (_findReplacePopupMenu == null) {
      boolean liveSearch = FLApplication.myApp().getFindAttributes().get(FindAttributes.StandardSettings.LIVE_SEARCH.toAttributeName()) != null;

      _findReplacePopupMenu = new RPopupMenu();

      _findReplacePopupMenu.add(
        new ResAction(new ActionResource("fl.menu.toggle.find.replace", FLRes.r)) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Flips between the find-only and find-and-replace toolbar layouts.
            changeFindReplaceUI(!showingReplaceControls);
          }
        }
      );

      _findReplacePopupMenu.add(SEPARATOR);

      RCheckBoxMenuItem liveSearchMI = new RCheckBoxMenuItem(new ToggleAction(new ActionResource("fl.menu.live.search", FLRes.r)));
      liveSearchMI.addItemListener(e -> {});
      liveSearchMI.setSelected(liveSearch);
      _findReplacePopupMenu.add(liveSearchMI);
    }
    return _findReplacePopupMenu;
  }


  /**
   * Find button, then the replace menu arrow when HAS_REPLACE is set, then the field, then a 2x4
   * separator.
   */
  private void addFindControls() {
    addFindToolbarButton();

    if (HAS_REPLACE) {
      InsetButton insetButton = new InsetButton();
      insetButton.setIcon(UIRes.r.getIcon(UIRes.r.get("icon.down.arrow")));
      insetButton.setInsets(new Insets(6, 2, 6, 2));
      insetButton.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          RPopupMenu popupMenu = getFindReplacePopupMenu();
          Component c = (Component)e.getSource();
          popupMenu.setInvoker(c);

          Point2 loc = AWT.convertComponentToScreen(c, Point2.ZERO);
          popupMenu.setLocation((int)loc.x, (int)loc.y);
          SwingUtilities.invokeLater(() -> popupMenu.setVisible(true));
        }
      });
      getToolbar().add(insetButton);
    }

    addFindToolbarField();
    getToolbar().addSeparator(new Dimension(FINGER_GAP / 10, FINGER_GAP / 5));
  }


  public String getFindFieldText() {
    return mFindField.getText();
  }


  /**
   * Without replace the field is 16 columns and at most 150 pixels wide; its height is twice the
   * toolbar font size, e.g. 24 for a 12-point font.
   */
  private void addFindToolbarField() {
    mFindToolbarBox = new Box(BoxLayout.Y_AXIS);
    mFindControlsBox = new Box(BoxLayout.X_AXIS);

    Font arialFont = getToolbar().getFont();

    mFindField = new JTextField(HAS_REPLACE ? 8 : 16);
    mFindField.setFont(arialFont);
    Dimension fieldDim = new Dimension(HAS_REPLACE ? 90 : 150, 2 * arialFont.getSize());
    mFindField.setMaximumSize(fieldDim);

    // On Enter a non-empty text is searched with the application's find attributes and the hits
    // are highlighted. An invalid regular expression colours the field instead of throwing. An
    // empty text removes the highlight.
    mFindField.addActionListener(e -> {
      FLDocument doc = myDocument();
      String s = mFindField.getText();
      if (s.length() > 0) {
        FindAttributes fa = ((FLApplication)AbstractApplication.app()).getFindAttributes();
        try {
          Vector<EID> res = doc.find(s, fa);
          mFindField.setBackground(UIManager.getColor("TextField.background"));
          doc.highlight(res, -1, fa);
        } catch (PatternSyntaxException ignore) {
          mFindField.setBackground(RFindDialog.INVALID_REGEX_COLOR);
        }
      } else {
        mFindField.setBackground(UIManager.getColor("TextField.background"));
        doc.unhighlight();
      }
    });

    // Runs the same search on every edit, so highlighting follows typing.
    mFindField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        change(e.getDocument());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        change(e.getDocument());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        change(e.getDocument());
      }

      private void change(Document doc) {
        FLDocument fcd = myDocument();
        String s = mFindField.getText();
        if (s.length() > 0) {
          FindAttributes fa = ((FLApplication)AbstractApplication.app()).getFindAttributes();
          try {
            Vector<EID> res = fcd.find(s, fa);
            mFindField.setBackground(UIManager.getColor("TextField.background"));
            fcd.highlight(res, -1, fa);
          } catch (PatternSyntaxException ignore) {
            mFindField.setBackground(RFindDialog.INVALID_REGEX_COLOR);
          }
        } else {
          mFindField.setBackground(UIManager.getColor("TextField.background"));
          fcd.unhighlight();
        }
      }
    });

    mFindControlsBox.add(mFindField);

    if (HAS_REPLACE) {
      mFindControlsBox.add(Box.createHorizontalGlue());

      ClickableIcon downIcon = new ClickableIcon(FLRes.r.getIcon("SmallBlueDownArrow-9.png"));
      mFindControlsBox.add(downIcon);
      mFindControlsBox.add(Box.createHorizontalStrut(FINGER_GAP / 3));

      ClickableIcon upIcon = new ClickableIcon(FLRes.r.getIcon("SmallBlueUpArrow-9.png"));
      mFindControlsBox.add(upIcon);

      mFindControlsBox.add(Box.createHorizontalGlue());

      JTextField replaceField = new JTextField(8);
      replaceField.setFont(arialFont);
      replaceField.setMaximumSize(fieldDim);

      mFindControlsBox.add(replaceField);
    }

    mFindToolbarBox.add(mFindControlsBox);

    if (HAS_REPLACE) {
      mReplaceControlsBox = new Box(BoxLayout.X_AXIS);

      JButton replaceButton = new JButton(AppRes.r.getString("app.replace", "Replace"));
      replaceButton.addActionListener(e -> {});
      mReplaceControlsBox.add(replaceButton);

      mReplaceControlsBox.add(Box.createHorizontalStrut(FINGER_GAP / 5));
      JButton replaceAllButton = new JButton(AppRes.r.getString("app.replace.all", "Replace All"));
      replaceAllButton.addActionListener(e -> {});
      mReplaceControlsBox.add(replaceAllButton);

      mReplaceControlsBox.add(Box.createHorizontalStrut(FINGER_GAP / 5));
      JButton forwardFindButton = new JButton(AppRes.r.getString("app.replace.and.find", "Replace & Find"));
      forwardFindButton.addActionListener(e -> {});
      mReplaceControlsBox.add(forwardFindButton);
    }

    getToolbar().add(mFindToolbarBox);
  }


  /**
   * Opens the application's find dialog prefilled with the field's current text.
   */
  private void addFindToolbarButton() {
    mFindButton = new JButton(AppRes.r.getString("app.find", "Find"));
    mFindButton.addActionListener(e -> {
      ((FLApplication)AbstractApplication.app()).openFindDialog(getFindFieldText());
    });
    getToolbar().add(mFindButton);
  }


  private void changeFindReplaceUI(boolean showReplaceControls) {
    // Acts only when replace is available and the requested state differs from the current one, so
    // repeated calls do not add the same components twice.
    if (HAS_REPLACE && showReplaceControls != showingReplaceControls) {
      if (showReplaceControls) {
        mFindButton.setText(AppRes.r.getString("app.replace", "Replace"));
        mFindControlsBox.add(mReplaceField);
        mFindToolbarBox.add(mReplaceControlsBox);
      } else {
        mFindButton.setText(AppRes.r.getString("app.find", "Find"));
        mFindControlsBox.remove(mReplaceField);
        mFindToolbarBox.remove(mReplaceControlsBox);
      }

      showingReplaceControls = showReplaceControls;
    }
  }


  /**
   * The tooltip names the action that adding will take, switching between successor and
   * predecessor as the toggle changes.
   */
  private void addAddEntityAsSuccessorToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getToggleAddEntityAsSuccessorAction());
    toggle.setToolTipText(bndl.getString("fl.command.add.predecessor"));
    toggle.addItemListener(e -> {
      myDocument().setAddEntityAsSuccessor(toggle.isSelected());
      toggle.setToolTipText(bndl.getString(toggle.isSelected() ? "fl.command.add.successor" : "fl.command.add.predecessor"));
    });
  }


  private void addQuickCaptureToolbarButton() {
    AbstractButton toggle = getToolbar().addAction(mActions.getQuickCaptureActionAction());
    toggle.setToolTipText(bndl.getString("fl.quick.capture.tip"));
    toggle.addItemListener(e -> myDocument().setAddEntityAsSuccessor(toggle.isSelected()));
  }


  /**
   * Debug panel: three labels follow the mouse over the canvas, and a button runs System.gc().
   */
  private Box createMouseWatch() {
    Box mouseWatch = new Box(BoxLayout.PAGE_AXIS);

    final JLabel mouseLabel = new JLabel("Mouse at()");
    final JLabel userLabel = new JLabel("User: ()");
    final JLabel viewPortLabel = new JLabel("Scr: ()");

    mouseLabel.setFont(toolbarMenuFont);
    userLabel.setFont(toolbarMenuFont);
    viewPortLabel.setFont(toolbarMenuFont);

    MouseMotionAdapter coordinateTracker = new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        showMouseLoc(e, mouseLabel, userLabel, viewPortLabel);
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        showMouseLoc(e, mouseLabel, userLabel, viewPortLabel);
      }
    };

    getCanvasComponent().addMouseMotionListener(coordinateTracker);

    mouseWatch.add(mouseLabel);
    mouseWatch.add(userLabel);
    mouseWatch.add(viewPortLabel);

    JButton collect = new JButton("Collect Garbage");
    collect.addActionListener(e -> System.gc());
    mouseWatch.add(collect);

    return mouseWatch;
  }

  /**
   * The viewport line subtracts the view position: the mouse at (500, 300) with the view at (200,
   * 100) shows "Scr: (0300,0200)".
   */
  private void showMouseLoc(
    MouseEvent e, JLabel mouseLabel, JLabel userLabel, JLabel viewPortLabel) {
    mouseLabel.setText(
      String.format("Mouse at (%1$04d,%2$04d)", e.getX(), e.getY()));
    Point2 u = getCanvasComponent().convertViewportToUser(new Point2(e.getPoint()));
    userLabel.setText(String.format("User: (%1$4.1f,%2$4.1f)", u.x, u.y));
    Point viewPos = getCanvasComponent().getViewport().getViewPosition();
    viewPortLabel.setText(
      String.format("Scr: (%1$04d,%2$04d)", e.getX() - viewPos.x, e.getY() - viewPos.y));
  }


  private JComboBox<?> getEntityOperatorComboBox() {
    return getSidebarArea().getOperatorsInspector().getEntityOperatorComboBox();
  }


  private JComboBox<?> getDefaultJunctorOperatorComboBox() {
    return getSidebarArea().getOperatorsInspector().getDefaultJunctorOperatorComboBox();
  }


  private JComboBox<?> getOrientationComboBox() {
    return getSidebarArea().getLayoutInspector().getOrientationComboBox();
  }


  private JComboBox<?> getBiasComboBox() {
    return getSidebarArea().getLayoutInspector().getBiasComboBox();
  }


  private JComboBox<?> getCompactnessComboBox() {
    return getSidebarArea().getLayoutInspector().getCompactnessComboBox();
  }


  public FLClassTree getDomainClassTreeControl() {
    return getSidebarArea().getDomainInspector().getDomainClassTreeControl();
  }


  public FLClassOperations getClassOperations() {
    return mClassOperations;
  }


  public static boolean isDraggingEntity() {
    return sIsDraggingEntity;
  }


  /**
   * A collapsed group, a back edge or any other element each picks its own message. A null
   * selector that is not a group sets nothing.
   */
  private void setWarning(FLDocument fcd, EID eidSelector) {
    if (fcd.isGroup(eidSelector)) {
      assert fcd.isCollapsed(eidSelector);
      setWarning("fl.warning.collapsed.group.create");
    } else if (eidSelector != null) {
      if (fcd.isBackEdge(eidSelector)) {
        setWarning("fl.warning.add.entity.back.edge");
      } else {
        setWarning("fl.warning.create.in.element");
      }
    }
  }


  /**
   * Only LAYOUT_STANDARD passes false to the canvas.
   */
  public void layout(boolean animate, int layout) {
    getCanvasComponent().layout(animate, layout != FLDocumentWindow.LAYOUT_STANDARD);
  }


  public Set<RKey> displayedKeys() {
    return getCanvasComponent().displayedKeys();
  }



  public void setSelected(EID eid, boolean fSelected) {
    getCanvasComponent().setSelected(eid, fSelected);
  }


  public void setIsConnectTarget(RKey key, boolean fConnectTarget, boolean useCursor) {
    getCanvasComponent().setIsConnectTarget(key, fConnectTarget, useCursor);
  }


  public void setIsInCopyset(EID eid, boolean fInCopyset, boolean fClearPriorInCopyset) {
    getCanvasComponent().setIsInCopyset(eid, fInCopyset, fClearPriorInCopyset);
  }


  public void update(RKey key) {
    getCanvasComponent().update(key);
  }


  public void updateAll() {
    getCanvasComponent().updateAll();
  }


  public Rect2 selectionBounds() {
    return getCanvasComponent().selectionBounds();
  }


  /**
   * Treats the string as a resource key and uses user-action priority with duplicates allowed.
   */
  public void setWarning(String string) {
    setWarning(string, USER_ACTION_WARNING, true);
  }


  /**
   * The message is displayed only when the new warning ends up at the head of the queue.
   */
  public void setWarning(String string, int priority, boolean fAllowDups) {
    if (replaceWarning(FLRes.getInstance().get(string), priority, fAllowDups)) {
      applyWarning(true);
    }
  }


  /**
   * Takes the message text itself, not a resource key, and shows it without the flash.
   */
  public void setWarningDebug(String message) {
    if (replaceWarning(message, USER_ACTION_WARNING, true)) {
      applyWarning(false);
    }
  }


  /**
   * Shows the queue head, so the queue must not be empty. It hides the status buttons and can
   * flash the status area from yellow back to its background.
   */
  public void applyWarning(boolean fAnimate) {
    WarningMessage item = _warningMessageQueue.peek();
    JLabel warningLabel = getWarningLabel();

    assert item != null;
    warningLabel.setText(FLRes.makeHtml(item.message));

    showWarningIcon(true);
    warningLabel.setVisible(true);
    hideStatusButtons();

    if (fAnimate) {
      if (warningAnimation == null) {
        warningAnimation = new BackgroundColorChangeAnimation(25,
            getStatusArea(),
            new ColorRGB(1.0, 1.0, 0.0),
            new ColorRGB(getStatusArea().getBackground()),
            0.1);
      }
      warningAnimation.resetAndStart();
    }
  }


  /**
   * Removes the first message with that priority; replaceWarning keeps at most one per priority.
   */
  private void removeWarning(int priority) {
    for (WarningMessage item : _warningMessageQueue) {
      if (item.priority == priority) {
        _warningMessageQueue.remove(item);
        return;
      }
    }
  }


  /**
   * Each priority holds at most one message: an existing one is replaced, unless duplicates are
   * disallowed and the text is the same, which returns false unchanged. Returns true when the new
   * item is the head; e.g. adding priority 0 while a priority-10 warning exists returns false.
   */
  private boolean replaceWarning(String msg, int priority, boolean fAllowDups) {
    for (WarningMessage item : _warningMessageQueue) {
      if (item.priority == priority) {
        if (!fAllowDups && item.message.equals(msg)) return false;
        _warningMessageQueue.remove(item);
        break;
      }
    }
    WarningMessage item = new WarningMessage(msg, priority);
    _warningMessageQueue.add(item);
    return (item == _warningMessageQueue.peek());
  }


  private static BackgroundColorChangeAnimation warningAnimation;


  public void clearWarning() {
    clearWarning(USER_ACTION_WARNING);
  }


  /**
   * If the head is unchanged after removal, because the priority was lower or absent, nothing
   * changes. If another message becomes the head, it is shown. If the queue becomes empty, the
   * status bar shows registration text.
   */
  public void clearWarning(int priority) {
    int regStatus = AbstractApplication.app().registrationStatus();
    JButton linkButton1 = getManageButton(regStatus);
    JButton linkButton2 = getLoginButton(regStatus);

    WarningMessage oldItem = _warningMessageQueue.peek();
    if (oldItem != null) {
      removeWarning(priority);
      WarningMessage item = _warningMessageQueue.peek();
      if (item == oldItem) {
        return;
      } else if (item != null) {
        applyWarning(false);
        return;
      }
    }
    showWarningIcon(false);
    String watermarkViewText = null;
    boolean showLinkButton = false;
    // Status 0 with no watermark hides the label and both buttons.
    if (regStatus == 0 && !mEdition.addWatermark()) {
      getWarningLabel().setVisible(false);
      if (linkButton1 != null) {
        linkButton1.setVisible(false);
      }
      if (linkButton2 != null) {
        linkButton2.setVisible(false);
      }
    } else {
      switch (regStatus) {
        case 1: {
          if (FLApplication.myApp().isEditable()) {
            watermarkViewText = FLRes.r.get("fl.trial.days.left") + ": " +
                AbstractApplication.app().expireDaysLeft();
          } else {
            watermarkViewText = FLRes.r.get("fl.read.only");
          }
          showLinkButton = true;
          break;
        }
        // Status 2 shows text only when not on a subscription and 30 or fewer days are left.
        case 2:
          if (!FLApplication.myApp().isSubscription() &&
            FLApplication.app().expireDaysLeft() <= 30) {
            watermarkViewText = FLRes.r.get(
                "fl.expiring.days.left") + ": " +
              FLApplication.app().expireDaysLeft();
          }
          break;
        case 3:
          watermarkViewText = MessageFormat.format(
            FLRes.r.get("fl.connect.days.left"), FLApplication.app().
              disconnectedDaysLeft());
          showLinkButton = true;
          break;
        case 4:
          watermarkViewText = FLRes.r.get("fl.must.connect");
          showLinkButton = true;
          break;
        case 5:
          watermarkViewText = FLRes.r.get("fl.trial.days.left") + ": " +
            FLApplication.app().expireDaysLeft();
          if (!FLApplication.myApp().isSubscription()) {
            showLinkButton = true;
          }
          break;
        default:
          watermarkViewText = mEdition.getLongEditionName();
          break;
      }
      if (watermarkViewText != null) {
        JLabel wv = getWarningLabel();
        // Status 0 uses the registered watermark colour, any other status the unregistered one.
        wv.setForeground(regStatus == 0
          ? GraphTextViewer.REGISTERED_WATERMARK_COLOR
          : GraphTextViewer.UNREGISTERED_WATERMARK_COLOR);
        wv.setText(FLRes.makeHtml(watermarkViewText));

        wv.setVisible(true);
        if (linkButton1 != null) {
          linkButton1.setVisible(showLinkButton);
          linkButton1.setText(FLApplication.myApp().getPurchaseLabel());
        }
        if (linkButton2 != null) linkButton2.setVisible(showLinkButton);
      } else {
        getWarningLabel().setVisible(false);
        if (linkButton1 != null)  linkButton1.setVisible(false);
        if (linkButton2 != null)  linkButton2.setVisible(false);
      }
    }
  }


  private JLabel _warningLabel;
  private Icon _warningIcon;


  private JLabel getWarningLabel() {
    if (_warningLabel == null) {
      _warningLabel = createWarningLabel();
    }
    return _warningLabel;
  }


  /**
   * The caution icon is loaded here but attached only by showWarningIcon. A mouse press on either
   * canvas clears the user-action warning.
   */
  private JLabel createWarningLabel() {
    JLabel label = new JLabel();

    _warningIcon = FLRes.getInstance().getSVGIcon("Caution.svg", 16.0f);

    BorderUtils.addEmptyBorder(label, 0, WARNING_GAP, 0, WARNING_GAP);
    label.setVisible(false);
    MouseAdapter mouseListener = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        clearWarning();
      }
    };
    getGraphComponent().addMouseListener(mouseListener);
    getChartComponent().addMouseListener(mouseListener);
    return label;
  }


  /**
   * Assumes the label already exists, which getStatusArea ensures at construction.
   */
  private void showWarningIcon(boolean show) {
    _warningLabel.setIcon(show ? _warningIcon : null);
  }


  /**
   * Equal when both priority and text match, which PriorityQueue.remove relies on.
   */
  private static class WarningMessage {
    String message;
    int priority;


    WarningMessage(String message, int priority) {
      this.message = message;
      this.priority = priority;
    }


    @Override
    public boolean equals(Object obj) {
      return obj instanceof WarningMessage && ((WarningMessage)obj).priority == priority &&
        ((WarningMessage)obj).message.equals(message);
    }


    @Override
    public int hashCode() {
      return Objects.hash(priority, message);
    }
  }


  // Highest priority first.
  private PriorityQueue<WarningMessage> _warningMessageQueue =
    new PriorityQueue<>(2, (first, second) -> second.priority - first.priority);


  private JButton _manageButton;
  private ActionListener _purchaseListener;
  private ActionListener _infoListener;


  /**
   * Returns null when the status is non-zero and the app is forced read-only. Status 3 or 4 gives
   * an info button that opens a dialog; any other status gives the purchase link.
   */
  private JButton getManageButton(int regStatus) {
    FLApplication app = FLApplication.myApp();
    if (_manageButton == null) {
      _manageButton = new JButton(app.getPurchaseLabel());
      _manageButton.setVisible(false);
      _purchaseListener = e -> Platform.getPlatform().launchURL(app.getPurchaseURL());
      _infoListener = e -> {
        String msg;
        int regStatus1 = AbstractApplication.app().registrationStatus();
        // Status 3 shows a formatted days-left notice; any other status shows the "connection
        // required" text.
        msg = regStatus1 == 3
          ? MessageFormat.format(
              FLRes.r.get("fl.connection.needed.soon"),
              FLApplication.app().disconnectedDaysLeft())
          : FLRes.r.get("fl.connection.required");

        JOptionPane.showMessageDialog(
          getFrame(), msg, FLRes.r.get("fl.flying.logic"),
          JOptionPane.WARNING_MESSAGE);
      };
    }
    if (regStatus != 0 &&
      FLApplication.myApp().isForcedReadOnly()) {
      return null;
    }
    ActionListener[] als = _manageButton.getActionListeners();
    if (regStatus == 3 ||
      regStatus == 4) {
      _manageButton.setText(FLRes.r.get("fl.info"));
      // Only the first listener is checked and swapped, which keeps the button at one listener.
      if (als.length > 0 && als[0] != _infoListener) {
        _manageButton.removeActionListener(als[0]);
        _manageButton.addActionListener(_infoListener);
      } else if (als.length == 0) {
        _manageButton.addActionListener(_infoListener);
      }
    } else {
      _manageButton.setText(app.getPurchaseURL());
      if (als.length > 0 && als[0] != _purchaseListener) {
        _manageButton.removeActionListener(als[0]);
        _manageButton.addActionListener(_purchaseListener);
      } else if (als.length == 0) {
        _manageButton.addActionListener(_purchaseListener);
      }
    }
    return _manageButton;
  }


  private void hideStatusButtons() {
    if (_manageButton != null) {
      _manageButton.setVisible(false);
    }
    if (_loginButton != null) {
      _loginButton.setVisible(false);
    }
  }


  private JButton _loginButton;


  /**
   * Created once, hidden; the same null rule as the manage button applies.
   */
  private JButton getLoginButton(int regStatus) {
    if (_loginButton == null) {
      _loginButton = new JButton(FLRes.r.get("fl.login"));
      _loginButton.setVisible(false);
      _loginButton.addActionListener(e -> FLApplication.myApp().showLicenseSelectDialog());
    }

    if (regStatus != 0 &&
      FLApplication.myApp().isForcedReadOnly()) {
      return null;
    }
    return _loginButton;
  }


  private void syncOperatorComboBox(JComboBox<?> control, VertexOperator op) {
    getSidebarArea().getOperatorsInspector().syncOperatorComboBox(control, op);
  }


  private void syncOrientationComboBox(JComboBox<?> control, LayoutEngine.Orientation orientation) {
    getSidebarArea().getLayoutInspector().syncOrientationComboBox(control, orientation);
  }


  private void syncBiasComboBox(JComboBox<?> control, LayoutEngine.Bias bias, LayoutEngine.Orientation orientation) {
    getSidebarArea().getLayoutInspector().syncBiasComboBox(control, bias, orientation);
  }


  private void syncCompactnessComboBox(JComboBox<?> control, double compactness) {
    getSidebarArea().getLayoutInspector().syncCompactnessComboBox(control, compactness);
  }


  /**
   * The application-wide counter makes nested syncs return at once; it is decremented in finally
   * even if a step throws. Document state is pushed into toggle models, restricted-toggle icons
   * and inspectors.
   */
  public void syncControlsToDocument() {
    if (FLApplication.myApp().isPerformingSync()) return;

    FLApplication.myApp().incrementPerformingSync();

    try {
      FLDocument doc = myDocument();

      mActions.getToggleConfidenceSpinnersAction().getModel().
        setSelected(doc.isConfidenceVisible());
      mActions.getToggleEdgeWeightsAction().getModel().
        setSelected(doc.isEdgeWeightsVisible());
      mActions.getToggleEdgeAnnotationsAction().getModel().
        setSelected(doc.isEdgeAnnotationVisible());
      mActions.getToggleNoteNumbersAction().getModel().
        setSelected(doc.isNoteNumbersVisible());
      mActions.getToggleAddEntityAsSuccessorAction().getModel().
        setSelected(doc.isAddEntityAsSuccessor());

      mActions.getToggleProjectManagementAction().getModel().setSelected(doc.isProjectManagementVisible());
      // In the restricted case the selected icon is the normal icon, so a refused toggle looks
      // off.
      _projectManagementToggle.setSelectedIcon(
          !FLApplication.myApp().isEditable(2) && myDocument().getProjectStartDate() == null ?
          _projectManagementToggle.getIcon() : FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.project.management.iconOnPath"), 32.0f));
      mActions.getToggleCriticalPathAction().getModel().setSelected(doc.isCriticalPathVisible());
      _criticalPathToggle.setSelectedIcon(
          !FLApplication.myApp().isEditable(2) && !myDocument().isCriticalPathVisible() ?
          _criticalPathToggle.getIcon() : FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.critical.path.iconOnPath"), 32.0f));

      mActions.getToggleEntityIDAction().getModel().setSelected(doc.isEntityIDVisible());
      mActions.getToggleUserDefinedATtributesAction().getModel().setSelected(doc.isUserDefinedAttributesVisible());
      _userDefinedAttributesToggle.setSelectedIcon(
          !FLApplication.myApp().isEditable(2) && !myDocument().hasAnyUserDefinedAttributes() ?
          _userDefinedAttributesToggle.getIcon() : FLRes.r.getSVGIcon(FLRes.r.get("fl.menu.user.defined.attributes.iconOnPath"), 32.0f));

      getAnnotationTextEditButton().setSelected(doc.isAnnotationsSetToBrowse());

      syncOperatorComboBox(getDefaultJunctorOperatorComboBox(), doc.getDefaultJunctorOperator());
      syncOperatorComboBox(getEntityOperatorComboBox(), doc.getEntityOperator());
      syncOrientationComboBox(getOrientationComboBox(), doc.getOrientation());
      syncBiasComboBox(getBiasComboBox(), doc.getBias(), doc.getOrientation());
      syncCompactnessComboBox(getCompactnessComboBox(), doc.getGraphCompactness());

      getSidebarArea().getDocumentInspector().syncInspector();
      getSidebarArea().getElementInspector().selectionChanged();
      getSidebarArea().getUserDefinedAttributesInspector().selectionChanged();
    } finally {
      FLApplication.myApp().decrementPerformingSync();
    }
  }


  /**
   * Incremental layout is enabled only when the document's stored mode is "graph".
   */
  private void syncIncrementalLayoutToCanvasMode() {
    boolean fEnable;
    FLDocument doc = myDocument();

    fEnable = doc.getCanvasMode().equals("graph");
    mActions.getToggleIncrementalLayoutAction().setEnabled(fEnable);
  }


  private GraphComponent _graphComponent;


  private GraphComponent getGraphComponent() {
    if (_graphComponent == null) {
      _graphComponent = new GraphComponent(this);
    }
    return _graphComponent;
  }


  public GraphComponent internalGetGraphComponent() {
    return getGraphComponent();
  }


  private ChartComponent _chartComponent;


  private ChartComponent getChartComponent() {
    if (_chartComponent == null) {
      _chartComponent = new ChartComponent(this);
    }
    return _chartComponent;
  }


  public ChartComponent internalGetChartComponent() {
    return getChartComponent();
  }


  private PanningScrollPane _chartScroller;


  /**
   * Besides the zoom slider, the chart's corner, row header and column header views are installed,
   * and scroll positions are recorded under the same conditions as the graph scroller's.
   */
  private PanningScrollPane getChartScroller() {
    if (_chartScroller == null) {
      ChartComponent chartComponent = getChartComponent();
      _chartScroller = new PanningScrollPane(chartComponent, 22, 32);

      _chartScroller.getViewport().setBackground(myDocument().getDisplayTheme().getChartBackgroundColor().asColor());

      // Add zoom slider to bottom of window, as a horizontal scrollbar
      _chartScroller.setHorizontalControl(createZoomSlider(chartComponent.getZoomSlider(), true));
      _chartScroller.setCorner(JScrollPane.UPPER_LEFT_CORNER, chartComponent.getCornerView());

      _chartScroller.setRowHeaderView(chartComponent.getRowView());
      _chartScroller.setColumnHeaderView(chartComponent.getColumnView());

      final JViewport chartViewPort = chartComponent.getViewport();

      chartViewPort.addChangeListener(e -> {
        if (mVisibleCanvasComponent == getChartComponent()) {
          // For now, if we're not in foreground, bail.
          if (getDocumentControllers().size() > 1) {
            FLDocumentController fcdCurr =
              (FLDocumentController)getTabBar().getSelectedProxy();
            if (myDocument().myDocumentController() != fcdCurr) return;
          }

          if (!mPerformingSetScrollAndZoom) {
            myDocument().setChartScrollPos(
              new Point2(
                getChartScroller().getHorizontalScrollBar().getValue(),
                getChartScroller().getVerticalScrollBar().getValue()
              )
            );
          }
        }
      });
    }
    return _chartScroller;
  }


  void revealSelection() {
    getCanvasComponent().reveal();
  }


  void zoomToFit() {
    getCanvasComponent().setMaxZoom();
  }


  void zoomFullSize() {
    getCanvasComponent().setZoomFraction(1.0);
  }


  /**
   * Moves focus to the class tree only when the sidebar is visible and the canvas has focus;
   * otherwise focus goes to the canvas.
   */
  void toggleSidebarCanvasFocus() {
    if (isSidebarVisible() && getCanvasComponent().hasFocus()) {
      getDomainClassTreeControl().requestFocusInWindow();
    } else {
      getCanvasComponent().requestFocusInWindow();
    }
  }


  public boolean isSidebarVisible() {
    return getSidebarArea().isVisible();
  }


  /**
   * The divider location is remembered before hiding and restored on showing. After hiding, the
   * canvas is resized and repainted once the layout settles.
   */
  public void setSidebarVisible(boolean b) {
    if (!b) {
      _lastDividorWidth = getDocumentArea().getDividerLocation();
    }
    getSidebarArea().setVisible(b);
    if (b) {
      getDocumentArea().setDividerLocation(_lastDividorWidth);
    } else {
      SwingUtilities.invokeLater(() -> {
        getCanvasComponent().updateSize();
        getCanvasComponent().repaintAll();
      });
    }

  }


  /**
   * It isn't guaranteed that the sidebar is visible when this method is called.
   */
  int getSidebarWidth() {
    return _lastDividorWidth;
  }


  /**
   * Starts at the initial divider location, 284, set in getDocumentArea.
   */
  private int _lastDividorWidth;


  /**
   * Returns the new visibility.
   */
  boolean toggleSidebarVisible() {
    boolean b = !isSidebarVisible();
    setSidebarVisible(b);
    return b;
  }


  public boolean isToolbarVisible() {
    return getToolbarArea().isVisible();
  }


  /**
   * Hiding gives the canvas more room, so it is resized and repainted after pending events.
   */
  public void setToolbarVisible(boolean b) {
    getToolbarArea().setVisible(b);
    if (!b) {
      SwingUtilities.invokeLater(() -> {
        getCanvasComponent().updateSize();
        getCanvasComponent().repaintAll();
      });
    }
  }


  boolean toggleToolbarVisible() {
    boolean b = !isToolbarVisible();
    setToolbarVisible(b);
    return b;
  }


  boolean toggleDocumentInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getDocumentInspector());
  }


  boolean toggleDomainInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getDomainInspector());
  }


  boolean toggleNavigationInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getNavigationInspector());
  }


  boolean toggleLayoutInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getLayoutInspector());
  }


  boolean toggleOperatorsInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getOperatorsInspector());
  }


  boolean toggleElementInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getElementInspector());
  }


  boolean toggleTextInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getTextInspector());
  }


  boolean toggleUserDefinedAttributesInspectorVisible() {
    return toggleInspectorVisible(getSidebarArea().getUserDefinedAttributesInspector());
  }


  /**
   * 0 becomes 1 and any other value becomes 0; e.g. 2 becomes 0 and returns true. The result is
   * whether the new value is 0.
   */
  public boolean toggleInspectorVisible(InspectorPanel inspector) {
    int visibility = inspector.getVisibility() == 0 ? 1 : 0;
    inspector.setVisibility(visibility);
    boolean b = visibility == 0;
    return b;
  }


  /**
   * Parallel arrays: actions[i] pairs with inspectorNames[i], and inspectorNames must be at least
   * as long as actions. Unknown names are skipped.
   */
  public HashMap<InspectorPanel, Action> createInspectorActionHashMap(Action[] actions, String[] inspectorNames) {
    HashMap<InspectorPanel, Action> map = new HashMap<>();
    for (int i = 0; i < actions.length; i++) {
      String name = inspectorNames[i];
      Action action = actions[i];
      switch (name) {
        case "document":
          map.put(getSidebarArea().getDocumentInspector(), action);
          break;
        case "domain":
          map.put(getSidebarArea().getDomainInspector(), action);
          break;
        case "navigation":
          map.put(getSidebarArea().getNavigationInspector(), action);
          break;
        case "layout":
          map.put(getSidebarArea().getLayoutInspector(), action);
          break;
        case "operators":
          map.put(getSidebarArea().getOperatorsInspector(), action);
          break;
        case "element":
          map.put(getSidebarArea().getElementInspector(), action);
          break;
        case "text":
          map.put(getSidebarArea().getTextInspector(), action);
          break;
        case "userattrs":
          map.put(getSidebarArea().getUserDefinedAttributesInspector(), action);
          break;
      }
    }
    return map;
  }


  @Override
  public JMenu[] makeAdditionalMenus() {
    return new JMenu[]{makeEntityMenu(), makeGroupMenu(), makeViewMenu(), makeDomainMenu(),
        makeFormatMenu(), makeWindowMenu()};
  }


  private FormatMenu _formatMenu;


  /**
   * Rebuilt on each call and kept for getFormatMenu. It reads mInlineEditorManager, so it must run
   * after setupInlineEditor.
   */
  private RMenu makeFormatMenu() {
    _formatMenu = new FormatMenu(this);
    _formatMenu.addAllowedItems(mInlineEditorManager);

    return _formatMenu;
  }


  @Override
  public FormatMenu getFormatMenu() {
    return _formatMenu;
  }


  private RMenu makeWindowMenu() {
    RMenu windowMenu = new RMenu(new ActionResource("fl.menu.window", FLRes.r));
    WindowMenuMaster.addPlatformItems(windowMenu);
    windowMenu.add(makeInspectorSubMenu());
    windowMenu.add(mActions.getToggleSidebarVisibleAction());
    windowMenu.add(mActions.getToggleToolbarVisibleAction());
    windowMenu.add(mActions.getToggleSidebarCanvasFocusAction());
    // A separator is added only on platforms that list windows in this menu.
    if (Platform.getPlatform().hasWindowsListInMenu()) {
      windowMenu.add(SEPARATOR);
    }
    setWindowMenu(windowMenu);
    return windowMenu;
  }


  private RMenu makeInspectorSubMenu() {
    RMenu menu = new RMenu(new ActionResource("fl.menu.inspectors", FLRes.r));
    menu.addActions(mActions.getShowHideInspectorsAction());
    return menu;
  }


  private RMenu makeDomainMenu() {
    RMenu domainMenu =
      new RMenu(new ActionResource("fl.menu.domain", FLRes.r));
    domainMenu.add(mActions.getNewDomainMenuAction());
    domainMenu.add(mActions.getDuplicateDomainAction());
    domainMenu.add(mActions.getDeleteDomainAction());
    domainMenu.add(SEPARATOR);
    domainMenu.add(mActions.getNewClassMenuAction());
    domainMenu.add(mActions.getDuplicateClassAction());
    domainMenu.add(mActions.getDeleteClassAction());
    domainMenu.add(SEPARATOR);
    domainMenu.add(mActions.getImportDomainAction());
    domainMenu.add(mActions.getExportDomainAction());
    domainMenu.add(mActions.getSaveDomainAsDefaultsAction());
    domainMenu.add(SEPARATOR);
    domainMenu.add(mActions.getDomainVisibilitySubMenu());
    return domainMenu;
  }


  private RMenu makeGroupMenu() {
    RMenu groupMenu = new RMenu(new ActionResource("fl.menu.group", FLRes.r));
    groupMenu.add(mActions.getNewGroupAction());
    groupMenu.add(SEPARATOR);
    groupMenu.add(mActions.getCollapseSelectedGroupsAction());
    groupMenu.add(mActions.getCollapseSelectedGroupsRecursiveAction());
    groupMenu.add(mActions.getExpandSelectedGroupsAction());
    groupMenu.add(mActions.getExpandSelectedGroupsRecursiveAction());
    groupMenu.add(SEPARATOR);
    groupMenu.add(mActions.getGroupColorSubMenu());
    groupMenu.add(SEPARATOR);
    groupMenu.add(mActions.getHoistSelectedGroupAction());
    groupMenu.add(mActions.getHoistParentGroupAction());
    groupMenu.add(mActions.getUnhoistAction());
    return groupMenu;
  }


  private RMenu makeEntityMenu() {
    RMenu entityMenu = new RMenu(new ActionResource("fl.menu.entity", FLRes.r));
    entityMenu.add(mActions.getNewEntityAction());
    entityMenu.add(mActions.getInsertEntityAction());
    entityMenu.add(mActions.getToggleAddEntityAsSuccessorAction());
    entityMenu.add(mActions.getEntitiesFromClipboardListAction());
    entityMenu.add(SEPARATOR);
    entityMenu.add(mActions.getResetConfidenceAction());
    entityMenu.add(mActions.getRegenerateEntityIDsAction());
    entityMenu.add(mActions.getConnectViaEntityIDAction());
    entityMenu.add(SEPARATOR);
    entityMenu.add(mActions.getRedactSelectionAction());
    entityMenu.add(mActions.getRedactAllAction());
    entityMenu.add(SEPARATOR);
    entityMenu.add(mActions.getManageCustomSymbolsAction());
    return entityMenu;
  }


  private RMenu makeViewMenu() {
    RMenu viewMenu =
      new RMenu(new ActionResource("fl.menu.view", FLRes.r));
    // The pro marker icon is shown only if the action already carries a "Show Icon" value.
    JMenuItem canvasViewMI = viewMenu.add(mActions.getCanvasViewAction());
    if (canvasViewMI.getAction().getValue("Show Icon") != null) {
      canvasViewMI.setIcon(FLApplication.getProMarkerIcon());
    }
    viewMenu.add(SEPARATOR);
    viewMenu.add(mActions.getToggleConfidenceSpinnersAction());
    viewMenu.add(mActions.getToggleEdgeWeightsAction());
    viewMenu.add(mActions.getToggleEdgeAnnotationsAction());
    viewMenu.add(mActions.getToggleNoteNumbersAction());
    viewMenu.add(mActions.getToggleEntityIDAction());
    viewMenu.add(mActions.getToggleIncrementalLayoutAction());

    JMenuItem userDefinedMI = viewMenu.add(mActions.getToggleUserDefinedATtributesAction());
    // Without feature set 2, each of these actions is marked "Show Icon" and its item gets the pro
    // marker icon.
    if (!FLApplication.myApp().hasFeatureSet(2)) {
      userDefinedMI.getAction().putValue("Show Icon", true);
      userDefinedMI.setIcon(FLApplication.getProMarkerIcon());
    }

    JMenuItem projMgtMI = viewMenu.add(mActions.getToggleProjectManagementAction());
    if (!FLApplication.myApp().hasFeatureSet(2)) {
      projMgtMI.getAction().putValue("Show Icon", true);
      projMgtMI.setIcon(FLApplication.getProMarkerIcon());
    }

    JMenuItem critPathMI = viewMenu.add(mActions.getToggleCriticalPathAction());
    if (!FLApplication.myApp().hasFeatureSet(2)) {
      critPathMI.getAction().putValue("Show Icon", true);
      critPathMI.setIcon(FLApplication.getProMarkerIcon());
    }

    viewMenu.add(SEPARATOR);
    viewMenu.add(mActions.getElementTextRenderingAction());
    viewMenu.add(SEPARATOR);
    viewMenu.add(mActions.getRevealSelectionAction());
    viewMenu.add(mActions.getZoomToFitAction());
    viewMenu.add(mActions.getZoomFullSizeAction());
    viewMenu.add(SEPARATOR);

    for (Action action : getZoomActions()) {
      viewMenu.add(action);
    }
    return viewMenu;
  }


  void doPostImportDomain(
    FLDomainCodec domainCodec, final FLDocument fcdImport,
    int shouldImportClass) {
    mClassOperations.doPostImport(domainCodec, fcdImport, shouldImportClass);
  }


  // Maps the accelerators of the menu items onto the content pane, since the
  // menu bar is hidden in gesture mode.

  private void createKeyboardControls(boolean gestureTableMode) {
    // Only direct items of each top-level menu are scanned; items inside submenus are not. Actions
    // whose gesture-mode value is Boolean.FALSE are skipped. Each accelerator is bound through the
    // item's action command on the content pane.
    if (gestureTableMode) {
      InputMap im = ((JComponent)getFrame().getContentPane()).
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      ActionMap am = ((JComponent)getFrame().getContentPane()).getActionMap();
      JMenuBar mb = getFrame().getJMenuBar();

      for (int i = 0; i < mb.getMenuCount(); i++) {
        JMenu mnu = mb.getMenu(i);

        for (Component menuComponent : mnu.getMenuComponents()) {
          if (menuComponent instanceof JMenuItem) {
            JMenuItem mi = (JMenuItem)menuComponent;
            Action action = mi.getAction();

            if (action == null || action.getValue(ACTIVE_IN_GESTURE_MODE) == Boolean.FALSE) {
              continue;
            }
            KeyStroke ks = mi.getAccelerator();
            if (ks != null) {
              String acmd = mi.getActionCommand();
              im.put(ks, acmd);
              am.put(acmd, wrapToggleAction(action));
            }
          }
        }
      }
    }
  }


  /**
   * A toggle action becomes a plain action that flips the model stored under "toggle", with the
   * listed values copied over. Any other action is returned unchanged.
   */
  private Action wrapToggleAction(Action action) {
    if (action instanceof ToggleAction) {
      Action ta = new AbstractAction(
        (String)action.getValue(Action.NAME),
        (Icon)action.getValue(Action.SMALL_ICON)) {
        @Override
        public void actionPerformed(ActionEvent e) {
          JToggleButton.ToggleButtonModel tbm = (JToggleButton.ToggleButtonModel)
            getValue("toggle");
          tbm.setSelected(!tbm.isSelected());
        }
      };
      copyValue(action, ta, Action.MNEMONIC_KEY);
      copyValue(action, ta, Action.ACCELERATOR_KEY);
      copyValue(action, ta, Action.ACTION_COMMAND_KEY);
      copyValue(action, ta, Action.LONG_DESCRIPTION);
      copyValue(action, ta, Action.SHORT_DESCRIPTION);
      copyValue(action, ta, "Mnemonic Index");
      copyValue(action, ta, "Large Icon");
      copyValue(action, ta, "toggle");
      return ta;
    }
    return action;
  }


  /**
   * Copies null values too, so an absent key stays absent.
   */
  private void copyValue(Action from, Action to, String key) {
    to.putValue(key, from.getValue(key));
  }


  /**
   * Clears every binding in both maps, not only those added by createKeyboardControls.
   */
  private void clearInputMaps(JComponent aComponent) {
    aComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
    aComponent.getActionMap().clear();
  }


  private boolean _gestureTableMode = false;


  public boolean inGestureTableMode() {
    return _gestureTableMode;
  }


  /**
   * Order matters: key bindings first, then decorations, moving the toolbar to the bottom in
   * gesture mode, spacing, menu bar and class tree. Other windows are minimized before going full
   * screen and restored after leaving it. Finally the frame is shown and the content revalidated.
   */
  void setGestureTableMode(boolean fGestureTableMode) {
    _gestureTableMode = fGestureTableMode;
    if (fGestureTableMode) {
      createKeyboardControls(fGestureTableMode);
    } else {
      clearInputMaps((JComponent)getFrame().getContentPane());
    }

    setUndecorated(fGestureTableMode);

    JComponent content = (JComponent)getFrame().getContentPane();
    Container toolbarPanel = getToolbar().getParent();
    Container parent = toolbarPanel.getParent();
    parent.remove(toolbarPanel);
    parent.add(toolbarPanel, fGestureTableMode ? BorderLayout.PAGE_END : BorderLayout.PAGE_START);
    spaceToolBar(fGestureTableMode);

    getFrame().getJMenuBar().setVisible(!fGestureTableMode);

    final GraphicsEnvironment ge =
      GraphicsEnvironment.getLocalGraphicsEnvironment();
    final GraphicsDevice device = ge.getDefaultScreenDevice();

    getDomainClassTreeControl().setGestureTableMode(fGestureTableMode);

    if (fGestureTableMode) {
      minimizeOtherWindows();
    }

    if (fGestureTableMode) {
      device.setFullScreenWindow(getFrame());
    } else {
      device.setFullScreenWindow(null);
    }

    if (!fGestureTableMode) {
      restoreOtherWindows();
    }

    SwingUtilities.invokeLater(() -> getFrame().setVisible(true));

    getFrame().toFront();

    // Make sure our content invalidates itself (e.g. if the menu bar
    // is no longer needed).

    content.revalidate();
  }


  /**
   * Every other document window is minimized and the set is kept for restoreOtherWindows.
   */
  private void minimizeOtherWindows() {
    HashSet<DocumentWindow> exclude = new HashSet<>();
    exclude.add(this);
    mMinimizedWindows = FLApplication.myApp().minimizeAllWindows(exclude);
  }


  /**
   * Needs minimizeOtherWindows to have run first, otherwise the set is null.
   */
  private void restoreOtherWindows() {
    for (DocumentWindow<?, ?, ?, ?> window : mMinimizedWindows) {
      window.getFrame().setState(Frame.NORMAL);
    }
  }


  /**
   * Adds a FINGER_GAP empty border to every non-separator component in gesture mode, and removes
   * the outer EmptyBorder otherwise.
   */
  private void spaceToolBar(boolean fGestureTableMode) {
    RToolbar toolbar = getToolbar();
    for (int i = 0; i < toolbar.getComponentCount(); i++) {
      Component component = toolbar.getComponent(i);
      if (component instanceof JComponent && !(component instanceof JToolBar.Separator)) {
        JComponent jc = (JComponent)component;
        if (fGestureTableMode) {
          BorderUtils.addEmptyBorder(jc, FINGER_GAP);
        } else {
          BorderUtils.removeOuterBorder(jc, EmptyBorder.class);
        }
      }
    }
  }


  // beginning of inline editor
  private InlineEditorManager mInlineEditorManager;


  /**
   * Menus and the select-all and deselect actions stay usable while the inline editor is open.
   */
  private void setupInlineEditor() {
    mInlineEditorManager = new InlineEditorManager(getRootPaneContainer());

    mInlineEditorManager.addAllowedComponentClass(JMenu.class);

    mInlineEditorManager.addAllowedAction(mActions.getSelectAllAction());
    mInlineEditorManager.addAllowedAction(mActions.getDeselectAction());

    mInlineEditorManager.setStyledTextProxy(new StyledTextManager.StyledTextManagerProxy());
  }


  @NotNull
  public InlineEditorManager getInlineEditorManager() {
    assert mInlineEditorManager != null;
    return mInlineEditorManager;
  }


  @Override
  public void didBecomeVisible() {
    super.didBecomeVisible();

    giveFocusToCanvasComponent();
  }


  /**
   * Does nothing without a current controller or document.
   */
  public void beginInlineEdit(RKey entityKey) {
    FLDocumentController docController = myDocumentController();
    if (docController != null) {
      FLDocument doc = docController.document();
      if (doc != null) {
        InlineEditor.beginInlineEdit(entityKey, doc, this);
      }
    }
  }


  /**
   * Formatting goes to the inline editor when it is showing, otherwise to the annotation viewer if
   * the annotation area is enabled and editable; else nothing happens.
   */
  @Override
  public void setFormatFontStyle(HashMap<String,Object> fontAttributes) {
    if (mInlineEditorManager.isVisible()) {
      mInlineEditorManager.setFormatFontStyle(fontAttributes);
    } else {
      JTextPane jtp = getAnnotationTextArea();
      if (jtp.isEnabled() && jtp.isEditable()) {
        getAnnotationViewer().setFormatFontStyle(fontAttributes);
      }
    }
  }


  @Override
  public void setFormatOtherStyle(HashMap<String,Object> fontAttributes) {
    if (mInlineEditorManager.isVisible()) {
      mInlineEditorManager.setFormatOtherStyle(fontAttributes);
    } else {
      JTextPane jtp = getAnnotationTextArea();
      if (jtp.isEnabled() && jtp.isEditable()) {
        getAnnotationViewer().setFormatOtherStyle(fontAttributes);
      }
    }
  }


  // end of inline editor

  public void setGraphHoisted(EID keyHoist) {
    // The path bar is shown only while hoisted. Walking from the hoisted element up to the root
    // collects one label, font and colour per level; untitled groups get an italic "group" label.
    // For B inside A this gives [B, A, Top], reversed to [Top, A, B].
    boolean fHoisted = keyHoist != null;
    getGraphPathBar().setVisible(fHoisted);
    if (fHoisted) {
      java.util.List<String> segmentLabels = new ArrayList<>();
      java.util.List<Font> segmentFonts = new ArrayList<>();
      java.util.List<ColorRGB> segmentColors = new ArrayList<>();
      FLDocument doc = myDocument();
      String sUntitledGroup = bndl.getString("fl.group");
      GraphElement element = doc.elementForKey(myDocument().getHoistKey());
      while (element != null) {
        String title = doc.titleForElement(element.eid());
        ColorRGB sourceColor = doc.colorForElement(element.eid());
        if (title != null && title.length() > 0) {
          segmentLabels.add(title);
          segmentFonts.add(pathBarPlainFont);
        } else {
          segmentLabels.add(sUntitledGroup);
          segmentFonts.add(pathBarItalicFont);
        }
        ColorRGB rgb = sourceColor != null ? sourceColor :
                       GroupShape.EXPANDED_FILL_COLOR_DEFAULT;
        segmentColors.add(doc.getDisplayTheme().getGroupPathFillColor(rgb));
        element = doc.getParent((Vertex) element);
      }

      segmentLabels.add(bndl.getString("fl.top"));
      segmentFonts.add(pathBarPlainFont);
      segmentColors.add(new ColorRGB(myDocument().getDisplayTheme().getGroupPathBarRootColor().asColor()));

      Collections.reverse(segmentLabels);
      getHoistPathBar().setSegmentLabels(segmentLabels.toArray(new String[0]));

      Collections.reverse(segmentFonts);
      getHoistPathBar().setSegmentFonts(segmentFonts.toArray(new Font[0]));

      Collections.reverse(segmentColors);
      getHoistPathBar().setSegmentColors(segmentColors.toArray(new ColorRGB[0]));

      getGraphPathBar().revalidate();
    }
  }


  /**
   * Walks the same chain as setGraphHoisted but refreshes only the colours, leaving labels and
   * fonts as they are.
   */
  public void refreshGraphHoistedColors() {
    FLDocument doc = myDocument();
    EID keyHoist = myDocument().getHoistKey();
    if (keyHoist != null) {
      java.util.List<ColorRGB> segmentColors = new ArrayList<>();
      GraphElement element = doc.elementForKey(keyHoist);
      while (element != null) {
        ColorRGB sourceColor = doc.colorForElement(element.eid());
        ColorRGB rgb = sourceColor != null ? sourceColor :
          GroupShape.EXPANDED_FILL_COLOR_DEFAULT;
        segmentColors.add(doc.getDisplayTheme().getGroupPathFillColor(rgb));
        element = doc.getParent((Vertex) element);
      }
      segmentColors.add(new ColorRGB(myDocument().getDisplayTheme().getGroupPathBarRootColor().asColor()));

      Collections.reverse(segmentColors);
      getHoistPathBar().setSegmentColors(segmentColors.toArray(new ColorRGB[0]));

      getGraphPathBar().revalidate();
    }
  }


  /**
   * With a null filter, or one equal to the single selected element, focused title and annotation
   * edits are saved and the inline editor is hidden.
   */
  public void saveTextBeingEdited(EID eidFilter) {
    if (eidFilter == null || eidFilter.equals(myDocument().singleSelectedElement())) {
      if (getAnnotationTextArea().hasFocus()) getAnnotationViewer().saveImmediately();
      if (getTitleField().hasFocus()) getTitleViewer().saveImmediately();
      getInlineEditorManager().performHide(true);
    }
  }


  /**
   * mTargetEID from the last dragOver is still read by drop and dragExit.
   */
  private class DomainClassDropTargetListener extends DropTargetAdapter {
    private RKey mTargetKey;
    private EID mTargetEID;
    private final DropTarget logicGraphDropTarget;


    public DomainClassDropTargetListener(DropTarget logicGraphDropTarget) {
      this.logicGraphDropTarget = logicGraphDropTarget;
    }


    @Override
    public void dragEnter(DropTargetDragEvent aDropTargetDragEvent) {
      clearWarning();
    }


    @Override
    public void dragOver(DropTargetDragEvent e) {
      // Drags not started from the class tree are rejected, and with no class selected the drag is
      // accepted with no actions. An attribute key is mapped to its element.
      sIsDraggingEntity = true;
      if (FLClassTree
        .isDragSource(getDomainClassTreeControl())) {
        if (getDomainClassTreeControl().getSelectedClass() == null) {
          e.acceptDrag(0);
        } else {
          mTargetKey = getEID(e.getLocation());

          if (mTargetKey instanceof EID) {
            mTargetEID = (EID)mTargetKey;
          } else if (mTargetKey instanceof AID) {
            mTargetEID = ((AID)mTargetKey).eid();
          } else {
            mTargetEID = null;
          }

          FLDocument doc = myDocument();
          // Collapsed groups and back edges refuse the drop, and expanded groups, empty canvas and
          // other elements accept it; for accepted targets the target is also marked as the
          // connect target.
          if (doc.isGroup(mTargetEID)) {
            if (doc.isCollapsed(mTargetEID)) {
              doc.setConnectTarget(mTargetEID, false);
              logicGraphDropTarget.setDefaultActions(DnDConstants.ACTION_NONE);
              e.acceptDrag(0);
            } else {
              doc.setConnectTarget(mTargetEID, true);
              logicGraphDropTarget.setDefaultActions(DnDConstants.ACTION_MOVE);
            }
          } else if (mTargetEID == null) {
            logicGraphDropTarget.setDefaultActions(DnDConstants.ACTION_MOVE);
            doc.setConnectTarget(null, false);
          } else if (doc.isBackEdge(mTargetEID)) {
            doc.setConnectTarget(mTargetEID, false);
            logicGraphDropTarget.setDefaultActions(DnDConstants.ACTION_NONE);
            e.acceptDrag(0);
          } else {
            doc.setConnectTarget(mTargetKey, true);
            logicGraphDropTarget.setDefaultActions(DnDConstants.ACTION_MOVE);
          }
        }
      } else {
        e.rejectDrag();
      }
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
      // Clears the connect target; a warning is shown only if the last target refused and the
      // mouse is still over the component.
      FLDocument doc = myDocument();

      sIsDraggingEntity = false;
      doc.setConnectTarget(null, false);
      if (dte.getDropTargetContext().getDropTarget().getDefaultActions() ==
          DnDConstants.ACTION_NONE &&
          dte.getDropTargetContext().getComponent().getMousePosition() != null) {
        // The drag left over a target that refuses the drop; explain why.
        setWarning(doc, mTargetEID);
      }
    }


    @Override
    public void drop(DropTargetDropEvent e) {
      sIsDraggingEntity = false;
      // Handled only when the drag came from the class tree and no domain node is selected;
      // otherwise the drop is reported as failed.
      if (FLClassTree
        .isDragSource(getDomainClassTreeControl()) &&
        getDomainClassTreeControl().getSelectedDomainNode() == null) {
        FLDocument doc = myDocument();
        mTargetKey = getEID(e.getLocation());

        EID target;
        if (mTargetKey instanceof EID) {
          target = (EID)mTargetKey;
        } else if (mTargetKey instanceof AID) {
          target = ((AID)mTargetKey).eid();
        } else {
          target = null;
        }

        boolean dropped = false;
        if (target != null) {
          // Expanded groups and non-group elements accept the drop, but the back-edge test uses
          // the EID from the last dragOver. Dropping on empty canvas clears the selection and adds
          // an unconnected entity.
          if (doc.isGroup(target) && !doc.isCollapsed(target)) {
            doc.setSelection(target);
            dropped = true;
          } else if (mTargetEID != null && !doc.isGroup(target) &&
              !doc.isBackEdge(mTargetEID)) {
            doc.setSelection(target);
            dropped = true;
          }
        } else {
          doc.clearSelection();
          dropped = true;
        }

        if (dropped) {
          boolean fAsSuccessor = myDocument().isAddEntityAsSuccessor();
          boolean fSplit = false;

          // A part key overrides the mode: "split" inserts into the edge, and "successor" or
          // "predecessor" sets the direction.
          String component = GraphComponent.getPartKey(mTargetKey);
          if (component != null) {
            // There is a target at a part of the canvas that isn't a rendered element.
            if (component.equals("split")) {
              fSplit = true;
            } else if (component.equals("successor") ||
              component.equals("predecessor")) {
              fAsSuccessor = component.equals("successor");
            }
          } else if (mTargetKey != null) {
            // Alt flips successor/predecessor; alt-shift on an edge splits it.
            int modifiersEx = FLClassTree.lastModifiers();
            // Alt alone flips successor and predecessor; Shift+Alt over an edge splits it. Masking
            // with both bits excludes Shift+Alt from the first test.
            if ((modifiersEx & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == InputEvent.ALT_DOWN_MASK) {
              fAsSuccessor = !fAsSuccessor;
            } else if (doc.isEdge(mTargetKey) &&
              (modifiersEx & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) ==
                (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) {
              fSplit = true;
            }
          }

          if (fSplit) {
            insertEntityOfSelectedClass();
          } else {
            addEntityOfSelectedClass(fAsSuccessor);
          }
        }

        doc.setConnectTarget(null, false);

        // The drop is reported before any warning, and only a refused drop sets a warning.
        e.dropComplete(dropped);

        if (!dropped) {
          setWarning(doc, target);
        }
      } else {
        e.dropComplete(false);
      }
    }


    /**
     * Converts the viewport point to user coordinates and returns whatever key the canvas hits
     * there, which can be an EID, an AID or another key.
     */
    private RKey getEID(Point location) {
      CanvasComponent canvasComponent = getCanvasComponent();
      return canvasComponent.eidPartHitByPoint(canvasComponent.convertViewportToUser(new Point2(location)));
    }
  }


  public DropTargetListener makeDomainClassDropTargetListener(DropTarget logicGraphDropTarget) {
    return new DomainClassDropTargetListener(logicGraphDropTarget);
  }
}
