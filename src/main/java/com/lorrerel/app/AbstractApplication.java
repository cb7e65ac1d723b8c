package com.lorrerel.app;

import com.lorrerel.Res;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.DocumentInfo;
import com.lorrerel.ui.undo.RUndoSystem;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;

import org.jetbrains.annotations.Nullable;

import com.lorrerel.app.prefs.DatePreferenceNonControl;
import com.lorrerel.app.prefs.PreferenceData;

/**
 * The application: its open documents, their windows in front-to-back order, the menus every
 * document window gets, and the queue of files waiting to be opened. There is one instance,
 * reached through app().
 */
public abstract class AbstractApplication<D extends RDocument<D, DC, DW, ID>, DC extends DocumentController<D, DC, DW, ID>, DW extends DocumentWindow<D, DC, DW, ID>, ID> {
  public static Res r = AppRes.r;
  /**
   * This is set by the constructor. The last application constructed is the one app() returns, and
   * it is null before any is constructed.
   */
  private static AbstractApplication<?, ?, ?, ?> sApp;

  // Document windows, the most recently active last.
  protected final LinkedHashMap<DocumentWindow<?, ?, ?, ?>, Boolean> zOrder = new LinkedHashMap<>();
  // True while close runs for quitting; a subclass clears it to keep running.
  protected boolean mInExitApp = false;

  private final String mName;
  private final List<D> mDocuments = new ArrayList<>();
  private final LinkedList<File> mDocumentQueue = new LinkedList<>();
  private boolean mWaitingForQueuedDocument = false;
  private D mLastQueuedDocument;
  private List<DocumentInfo> mDocumentTypes;
  private EditMenu mEditMenu;
  private VersionChecker mVersionChecker;

  /** Posted, with the application as its object, when document windows are shown or closed. */
  public static final String VISIBLE_WINDOW_COUNT_CHANGED = "VisibleWindowCountChanged";

  private final WindowListener mZOrderWatch = new WindowAdapter() {
    @Override
    public void windowActivated(WindowEvent e) {
      DocumentWindow<?, ?, ?, ?> dw = findDocumentWindow(e.getWindow());
      if (dw != null) {
        zOrder.remove(dw);
        // Removing first matters because put on a key already in a LinkedHashMap keeps its old
        // position. Re-inserting moves the window to the end, where the front window is kept.
        zOrder.put(dw, Boolean.TRUE);
      }
    }

    @Override
    public void windowOpened(WindowEvent e) {
      postVisibleWindowCountChanged();
    }

    @Override
    public void windowClosed(WindowEvent e) {
      DocumentWindow<?, ?, ?, ?> dw = findDocumentWindow(e.getWindow());
      // Windows that are not in the z-order are ignored, but the count change is still posted.
      if (dw != null)
        zOrder.remove(dw);
      postVisibleWindowCountChanged();
    }
  };

  private void postVisibleWindowCountChanged() {
    NotificationCenter.defaultCenter().postNotification(new Notification(VISIBLE_WINDOW_COUNT_CHANGED, this));
  }

  protected AbstractApplication(String name) {
    mName = name;
    // This is set before the subclass constructor runs, so app() already returns this partly built
    // instance during it.
    sApp = this;
  }

  public static AbstractApplication<?, ?, ?, ?> app() {
    return sApp;
  }

  public static Res getResources() {
    return r;
  }

  /**
   * The class-path resource name_lang.ext for the default locale's language, or name.ext when
   * there is none for it; null when neither exists.
   */
  @Nullable
  public static URL getRootResourceForLocaleLanguage(String name, String extension) {
    ClassLoader loader = AbstractApplication.class.getClassLoader();
    // For example, the name "credits" in a French locale looks for credits_fr.html before
    // credits.html.
    URL url = loader.getResource(name + "_" + Locale.getDefault().getLanguage() + "." + extension);
    return url != null ? url : loader.getResource(name + "." + extension);
  }

  // ------------------------------------------------------------------------
  // what a subclass tells about itself
  // ------------------------------------------------------------------------

  public String getApplicationName() {
    return mName;
  }

  public abstract String getApplicationVersionString();

  public abstract String getApplicationEditionString();

  public abstract DC newDocumentControllerInstance();

  protected abstract List<DocumentInfo> createDefaultDocumentTypes();

  public abstract Preferences getUserPreferenceNode();

  public abstract Res getBuildNumberResource();

  public abstract ImageIcon getDefaultIcon();

  public abstract void about();

  public abstract void showPreferenceWindow();

  public boolean isVersionCheckingEnabled() {
    return false;
  }

  /** 0 when nothing about the registration needs telling; a subclass gives its own codes. */
  public int registrationStatus() {
    return 0;
  }

  public boolean isTrial() {
    return false;
  }

  public int expireDaysLeft() {
    return 0;
  }

  public int disconnectedDaysLeft() {
    return 0;
  }

  public void showRegistrationDialog() {
  }

  public void switchedRegistrationState() {
  }

  public boolean sameFeatureSets(String oldFeatures, String newFeatures) {
    // Features are compared as text; a subclass may count differently written sets as the same.
    return oldFeatures.equals(newFeatures);
  }

  public boolean validateSessionURL(String url) {
    return false;
  }

  public void processBase64Session(String sessionData) {
  }

  /** Whether the documents just closed will be opened again, so the application keeps running. */
  protected boolean willReopenDocs() {
    return false;
  }

  public boolean allowAskOpenInTab() {
    return true;
  }

  public List<DocumentInfo> getDocumentTypes() {
    // This is made on the first call and cached, so every later call returns the same list.
    if (mDocumentTypes == null)
      mDocumentTypes = createDefaultDocumentTypes();
    return mDocumentTypes;
  }

  // ------------------------------------------------------------------------
  // version checking
  // ------------------------------------------------------------------------

  /**
   * Starts the update check against versionURL; the user's choices of checking and of the next
   * check date are kept in the two preferences.
   */
  public void enableVersionChecking(URL versionURL, URL webURL, String version, String appName, boolean enabled,
                                    @Nullable Calendar nextCheckDate, final PreferenceData enabledPreference,
                                    final PreferenceData schedulePreference) {
    // The agent string is the app name and version joined by "/".
    mVersionChecker = new VersionChecker(versionURL, webURL, VersionNumber.parse(version), appName + "/" + version, enabled,
      nextCheckDate);
    // Changes the checker makes to its own settings are written back to the two preferences so
    // they last.
    mVersionChecker.addPropertyChangeListener(e -> {
      if (VersionChecker.CHECKING_ENABLED_PROPERTY.equals(e.getPropertyName()))
        enabledPreference.setValue(e.getNewValue());
      else if (VersionChecker.SCHEDULED_CHECK_TIME.equals(e.getPropertyName()))
        schedulePreference.setValue(DatePreferenceNonControl.calendarToString((Calendar) e.getNewValue()));
    });
  }

  @Nullable
  public VersionChecker getVersionChecker() {
    return mVersionChecker;
  }

  // ------------------------------------------------------------------------
  // menus
  // ------------------------------------------------------------------------

  /** File, Edit, the window's own menus, then Help. */
  public List<JMenu> makeMenus(DocumentWindow<D, DC, DW, ID> window, RUndoSystem undoSystem) {
    List<JMenu> menus = new ArrayList<>();
    menus.add(makeFileMenu(window));
    menus.add(makeEditMenu(undoSystem, window));
    for (JMenu menu : window.makeAdditionalMenus())
      menus.add(menu);
    HelpMenu helpMenu = makeHelpMenu();
    // Each window gets a new help menu, and each one gets its own about actions.
    helpMenu.addAboutActions();
    menus.add(helpMenu);
    return menus;
  }

  public FileMenu makeFileMenu(DocumentWindow window) {
    return new FileMenu(window);
  }

  public EditMenu makeEditMenu(RUndoSystem undoSystem, DocumentWindow<?, ?, ?, ?> window) {
    // Every window's call replaces the edit menu kept here, so getEditMenu gives the latest one.
    mEditMenu = new EditMenu(undoSystem);
    return mEditMenu;
  }

  /** The edit menu made last. */
  public EditMenu getEditMenu() {
    return mEditMenu;
  }

  public HelpMenu makeHelpMenu() {
    return new HelpMenu(getApplicationName());
  }

  // ------------------------------------------------------------------------
  // documents
  // ------------------------------------------------------------------------

  public List<D> documents() {
    // This is a copy, so callers can close documents while iterating.
    return new ArrayList<>(mDocuments);
  }

  public boolean isAnyDocumentModified() {
    for (D document : mDocuments) {
      if (document.isModified())
        return true;
    }
    return false;
  }

  @Nullable
  public D newDocument() {
    DC dc = newDocumentControllerInstance();
    dc.setupDocument();
    D document = dc.document();
    mDocuments.add(document);
    return document;
  }

  /** The open document read from file, or null. */
  @Nullable
  public D foundMatch(File file) {
    for (D document : mDocuments) {
      DocumentController<D, DC, DW, ID> dc = document.documentController();
      // Untitled documents have no file path and never match.
      if (dc != null && dc.getFilePath() != null && dc.isThisInputFile(file))
        return document;
    }
    return null;
  }

  /** Asks the user for a file of the given type and opens it. */
  @Nullable
  public D openDocumentFromFile(DocumentInfo type) {
    return openDocumentFromFile(type, null);
  }

  /** Opens file, or asks the user for one when it is null; a file already open comes to the front. */
  @Nullable
  public D openDocumentFromFile(DocumentInfo type, @Nullable File file) {
    return openDocumentFromFileImmediate(type, file);
  }

  /**
   * Queues the file and works the queue; returns the document if it opened during this call.
   */
  @Nullable
  public D openDocumentFromFile(String filePath) {
    File file = new File(filePath);
    // Cleared so that a document from an earlier call is not returned. If the queue is held, the
    // file just waits and null is returned.
    mLastQueuedDocument = null;
    mDocumentQueue.add(file);
    processDocumentQueue(false);
    D document = mLastQueuedDocument;
    mLastQueuedDocument = null;
    return document;
  }

  @Nullable
  public D openDocumentFromFileImmediate(DocumentInfo type, @Nullable File file) {
    if (file != null) {
      D open = foundMatch(file);
      if (open != null) {
        // An open match is brought to the front and not loaded a second time.
        DocumentWindow<D, DC, DW, ID> window = open.documentController().topDocumentWindow();
        if (window != null)
          window.moveToTop(open);
        return open;
      }
    }

    DC dc = newDocumentControllerInstance();
    // A file given is the one to open: it is set on the data file first, so no file dialog asks.
    if (file != null)
      dc.getInputFile().setFile(file);
    // A failed load leaves nothing registered.
    if (!dc.loadDocument(type, file))
      return null;
    if (!setUpView(dc)) {
      // A document whose view could not be set up is closed, so it is not left registered and open
      // without a window.
      dc.closeDocument();
      return null;
    }
    D document = dc.document();
    mDocuments.add(document);
    return document;
  }

  /** Gives a loaded document its window; false cancels the open. */
  protected boolean setUpView(DocumentController<D, DC, DW, ID> dc) {
    // A window is made only when the controller has none yet.
    if (dc.getWindowCount() == 0)
      dc.newDocumentWindow();
    return true;
  }

  /**
   * Opens the queued files one by one. A document for which openedDocumentInQueue is true holds the
   * queue until it calls this with isContinue true.
   */
  public void processDocumentQueue(boolean isContinue) {
    if (isContinue)
      mWaitingForQueuedDocument = false;
    while (!mWaitingForQueuedDocument && !mDocumentQueue.isEmpty()) {
      File file = mDocumentQueue.removeFirst();
      // Queued files always open as the first document type. A file that fails to open is dropped,
      // and the queue goes on.
      D document = openDocumentFromFileImmediate(getDocumentTypes().get(0), file);
      if (document != null) {
        mLastQueuedDocument = document;
        // A true result stops the loop until processDocumentQueue(true) is called.
        mWaitingForQueuedDocument = openedDocumentInQueue(document);
      }
    }
  }

  /** Whether the document, just opened from the queue, will itself go on with the queue. */
  protected boolean openedDocumentInQueue(D document) {
    return false;
  }

  /** Forgets the document, which has been closed. */
  public void closeDocument(D document) {
    // This only drops the document from the list; its windows are not touched here.
    mDocuments.remove(document);
  }

  @Nullable
  public D getTopDocument() {
    return getTopDocument(false);
  }

  /** The document of the front document window; with visibleOnly, of the front visible one. */
  @Nullable
  public D getTopDocument(boolean visibleOnly) {
    DW window = getTopDocumentWindow(visibleOnly);
    if (window == null || window.documentController() == null)
      return null;
    return window.documentController().document();
  }

  // ------------------------------------------------------------------------
  // windows
  // ------------------------------------------------------------------------

  public void addToZOrder(DW window) {
    zOrder.put(window, Boolean.TRUE);
  }

  public WindowListener getZOrderWatch() {
    return mZOrderWatch;
  }

  @Nullable
  private DocumentWindow<?, ?, ?, ?> findDocumentWindow(Window window) {
    for (DocumentWindow<?, ?, ?, ?> dw : zOrder.keySet()) {
      if (dw.getWindow() == window)
        return dw;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private DW getTopDocumentWindow(boolean visibleOnly) {
    DocumentWindow<?, ?, ?, ?> top = null;
    for (DocumentWindow<?, ?, ?, ?> dw : zOrder.keySet()) {
      // The last match wins because the most recently activated window is kept last.
      if (!visibleOnly || dw.getWindow().isVisible())
        top = dw;
    }
    return (DW) top;
  }

  /** A window holding only an empty, untouched document, other than except. */
  @Nullable
  public DW getEmptyWindow(DW except) {
    for (DocumentWindow<?, ?, ?, ?> dw : zOrder.keySet()) {
      if (dw != except && dw.documentControllerCount() == 1 && dw.documentController().isEmptyDocument())
        return (DW) dw;
    }
    return null;
  }

  @Nullable
  public JFrame getTopJFrame() {
    return getTopJFrame(false);
  }

  @Nullable
  public JFrame getTopJFrame(boolean visibleOnly) {
    DW window = getTopDocumentWindow(visibleOnly);
    return window != null ? window.getFrame() : null;
  }

  /** The focused window, else the front document window. */
  @Nullable
  public Window getTopWindow() {
    // The focused window may be any window, a dialog for example, not only a document window.
    Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (active != null)
      return active;
    return getTopJFrame();
  }

  public int getVisibleWindowCount() {
    int count = 0;
    for (DocumentWindow<?, ?, ?, ?> dw : zOrder.keySet()) {
      if (dw.getWindow().isVisible())
        count++;
    }
    return count;
  }

  /** Iconifies every document window not in exclude and returns those it iconified. */
  public Set<DocumentWindow<?, ?, ?, ?>> minimizeAllWindows(Set<DocumentWindow> exclude) {
    Set<DocumentWindow<?, ?, ?, ?>> minimized = new HashSet<>();
    for (DocumentWindow<?, ?, ?, ?> dw : zOrder.keySet()) {
      JFrame frame = dw.getFrame();
      // Hidden or already iconified frames are skipped, so the returned set holds only the frames
      // this call iconified.
      if (!exclude.contains(dw) && frame.isVisible() && frame.getState() != Frame.ICONIFIED) {
        frame.setState(Frame.ICONIFIED);
        minimized.add(dw);
      }
    }
    return minimized;
  }

  /** Writes a line to the error output when the program runs with the lorrerel.debug property set. */
  public void log(String message) {
    // Any value of the property turns logging on, even an empty one.
    if (System.getProperty("lorrerel.debug") != null)
      System.err.println(message);
  }

  public boolean isExiting() {
    return mInExitApp;
  }

  /**
   * Closes every document window, front first. With allowChanceToSave the user may save each
   * modified document or cancel, which stops the close and returns false. The base class has no
   * quit dialog, so allowQuitDialog is for subclasses.
   */
  public boolean close(boolean allowChanceToSave, boolean allowQuitDialog) {
    mInExitApp = true;
    // This iterates a copy because closing a window fires windowClosed, which removes it from
    // zOrder. Going from the end closes the front window first.
    List<DocumentWindow<?, ?, ?, ?>> windows = new ArrayList<>(zOrder.keySet());
    for (int i = windows.size() - 1; i >= 0; i--) {
      if (!windows.get(i).performClose(allowChanceToSave)) {
        // A cancel stops here; windows further back stay open and remain in the z-order.
        mInExitApp = false;
        return false;
      }
      // The window is removed here as well, without waiting for the windowClosed event.
      zOrder.remove(windows.get(i));
    }
    return true;
  }
}
