/*
 * Manages one document and the windows that show it. A subclass supplies the document and window
 * factories. Windows are opened with menus, z-order and activation tracking and kept in a list and
 * a map keyed by their AWT window. Loading, saving and template saving go through the shared
 * DataFile and the document's codec. setupDocument must create the document before any window, and
 * after destroy the fields are nulled, so window queries return null or zero and most other calls
 * assert.
 */
package com.lorrerel.app;

import com.lorrerel.ImmutableIterator;
import com.lorrerel.ui.DataCodec;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.DocumentInfo;
import com.lorrerel.ui.UIRes;
import com.lorrerel.ui.undo.RUndoSystem;

import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The self-referential type parameters let the document, controller and window types name each
 * other's concrete subclasses; E is passed through to them unchanged.
 */
public abstract class DocumentController<D extends RDocument<D, DC, DW, E>, DC extends DocumentController<D, DC, DW, E>, DW extends DocumentWindow<D, DC, DW,
  E>, E> {
  private D                       document;
  private boolean                 mDocumentIsTitled       = false;
  /**
   * Set to true by every setDocumentIsTitled call and never reset, so once a document has been
   * loaded or titled it never again counts as empty.
   */
  private boolean                 mNeverEmpty             = false;
  private boolean                 mDocumentWasImported    = false;
  private boolean                 mDocumentShouldSaveAs   = false;
  /**
   * Taken from the application singleton with an unchecked cast when the controller is built;
   * destroy sets it to null.
   */
  private AbstractApplication<D, DC, DW, E> mApp            = (AbstractApplication<D, DC, DW, E>) AbstractApplication.app();
  private List<DW>                documentWindows;
  /**
   * Weak keys, so the map on its own does not keep a discarded AWT window reachable.
   */
  private Map<Window, DW>         mWindowMap;
  /**
   * Set by the activation listener from addWindowTracker; topDocumentWindow prefers it over the
   * first registered window.
   */
  private DW                      mActiveWindow;
  private DataFile                mDataFile;
  private boolean                 destroyed               = false;
  
  /**
   * Walks the owner chain up to the enclosing JFrame, so a dialog owned by a document frame
   * resolves to that frame's window. The chain must reach a JFrame, or the walk hits a null owner
   * and throws. Returns null for a JFrame that is not registered here.
   */
  public DocumentWindow<D, DC, DW, E> getDocumentWindow(Window frame) {
    while (!(frame instanceof JFrame))
      frame = frame.getOwner();
    
    return mWindowMap.get(frame);
  }
  
  /**
   * Needs at least one registered document type, because the DataFile starts with no file and the
   * first type. No document is created here; setupDocument or a load creates it.
   */
  protected DocumentController() {
    mDataFile = new DataFile(null, mApp.getDocumentTypes().get(0));
    documentWindows = new ArrayList<DW>();
    mWindowMap = new WeakHashMap<Window, DW>();
  }
  
  protected abstract D newDocumentInstance(DocumentController<D, DC, DW, E> aDocumentController);
  
  /**
   * Replaces the current document reference; the previous document is not destroyed here.
   */
  protected final void createDocumentInstance(DocumentController<D, DC, DW, E> aDocumentController) {
    D d = newDocumentInstance(aDocumentController);
    document = d;
  }
  
  public abstract DW newDocumentWindowInstance(DocumentController<D, DC, DW, E> aDocumentController);
  
  /**
   * The document must exist first, because newDocumentWindow reads its undo system to build the
   * menus.
   */
  public void setupDocument() {
    createDocumentInstance(this);
    newDocumentWindow();
  }
  
  /**
   * Wires the new window into z-order tracking, locale orientation, the activation tracker, a
   * fresh menu bar, the window menu, and finally this controller's window list. Returns the window
   * once it has been registered.
   */
  public DW newDocumentWindow() {
    DW documentWindow = newDocumentWindowInstance(this);
    mApp.addToZOrder(documentWindow);
    documentWindow.getFrame().addWindowListener(mApp.getZOrderWatch());
    documentWindow.getWindow().applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
    addWindowTracker(documentWindow);
    JMenuBar menuBar = new JMenuBar();
    RUndoSystem undoSystem = document().getUndoSystem();
    List<JMenu> menus = mApp.makeMenus(documentWindow, undoSystem);
    
    for (JMenu menu : menus) {
      menuBar.add(menu);
    }
    
    JRootPane rootPane = documentWindow.getRootPane();
    rootPane.setJMenuBar(menuBar);
    WindowMenuMaster.getInstance().addWindow(documentWindow);
    addDocumentWindow(documentWindow);
    
    return documentWindow;
  }
  
  public void addDocumentWindow(DW documentWindow) {
    addDocumentWindow(documentWindow, true);
  }
  
  /**
   * With outsideModal false the window is only registered. Otherwise it can take over the window
   * the application reports as empty: if this document is not empty, the new frame copies that
   * window's bounds (unless it keeps its own), is shown, and the empty window is closed.
   */
  public void addDocumentWindow(DW documentWindow, boolean outsideModal) {
    documentWindows.add(documentWindow);
    mWindowMap.put(documentWindow.getWindow(), documentWindow);
    if (!outsideModal)
      return;
    
    DW emptyWindow = mApp.getEmptyWindow(anyDocumentWindow());
    
    if (emptyWindow != null && !isEmptyDocument() && !documentWindow.shouldKeepSetBounds()) {
      documentWindow.getFrame().setBounds(emptyWindow.getWindow().getBounds());
    }
    
    // Captured before showing, so didBecomeVisible runs only for a window that this call made
    // visible.
    boolean showWindowWasHidden = !documentWindow.getWindow().isVisible();
    
    if (showWindowWasHidden) {
      documentWindow.getWindow().setVisible(true);
    }
    
    if (emptyWindow != null && !isEmptyDocument()) {
      emptyWindow.performClose(false);
    }
    
    if (showWindowWasHidden) {
      documentWindow.didBecomeVisible();
    }
  }
  
  public D document() {
    return document;
  }
  
  /**
   * Returns the first registered window, or null when the controller is destroyed or has no
   * windows.
   */
  @Nullable
  public DW anyDocumentWindow() {
    if (destroyed)
      return null;
    
    if (documentWindows.isEmpty())
      return null;
    else
      return documentWindows.get(0);
  }
  
  @Nullable
  public DW topDocumentWindow() {
    if (mActiveWindow != null)
      return mActiveWindow;
    else
      return anyDocumentWindow();
  }
  
  @NotNull
  public Iterator<DW> documentWindowsIterator() {
    assert !destroyed : "Can't iterator destroyed documents";
    return new ImmutableIterator<DW>(documentWindows.iterator());
  }
  
  /**
   * Each iterator call builds a fresh read-only iterator over the current window list.
   */
  public Iterable<DW> documentWindowsIterable() {
    return new Iterable<DW>() {
      public Iterator<DW> iterator() {
        return documentWindowsIterator();
      }
    };
  }
  
  /**
   * Only the last window of the document prompts; closing one of several windows always returns
   * true. Yes saves and refuses the close if the save fails. Cancel refuses. No allows the close
   * without saving. Any other dialog result, such as dismissing it, is logged and refuses.
   */
  public boolean windowShouldClose(DocumentWindow<?, ?, ?, ?> documentWindow) {
    assert documentWindow != null : "Can't close null window";
    
    if (getWindowCount() == 1) {
      assert document != null : "No document";
      
      if (document.isModified()) {
        assert documentWindow.getFrame() != null : "No window frame";
        // Restores a minimized frame and shows it, so the confirmation dialog appears over a
        // visible window.
        documentWindow.getFrame().setState(Frame.NORMAL);
        documentWindow.getFrame().setVisible(true);
        closeAboveAllWindows();
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder question = new StringBuilder();
        question.append(AppRes.r.getBundle().getString("app.save.document.0.before.closing"));
        String message = MessageFormat.format(question.toString(), getFileName());
        int result = JOptionPane.showConfirmDialog(documentWindow.getWindow(), message);
        
        switch (result) {
          case JOptionPane.YES_OPTION: {
            if (!saveDocument(document, documentWindow))
              return false;
            break;
          }
          case JOptionPane.CANCEL_OPTION: {
            return false;
          }
          case JOptionPane.NO_OPTION: {
            break;
          }
          default: {
            System.err.println("Unknown JOptionPane result: " + result);
            return false;
          }
        }
      }
    }
    
    return true;
  }
  
  public int getWindowCount() {
    // After destroy the list is null, so the flag is checked first.
    return destroyed ? 0 : documentWindows.size();
  }
  
  /**
   * Each window is taken out of the list through the iterator before its close call, so the list
   * no longer holds it while it closes. The application is then told about the document, and the
   * document is destroyed. The controller itself is not destroyed here.
   */
  void closeDocument() {
    if (destroyed)
      return;
    
    Iterator<DW> iterator = documentWindows.iterator();
    
    while (iterator.hasNext()) {
      DW documentWindow = iterator.next();
      iterator.remove();
      documentWindow.close((DC) this);
    }
    
    D document = document();
    mApp.closeDocument(document);
    document.destroy();
  }
  
  public boolean loadDocument(DocumentInfo type) {
    return loadDocument(type, null);
  }
  
  /**
   * The top application window's root pane becomes the dialog parent, or null if that window has
   * none. A null result from getInputFile leaves nothing to load, and the call returns false.
   */
  public boolean loadDocument(DocumentInfo type, File selectedFile) {
    JRootPane rootPane = null;
    Window window = mApp.getTopWindow();
    
    if (window instanceof RootPaneContainer) {
      RootPaneContainer container = (RootPaneContainer) window;
      rootPane = container.getRootPane();
    }
    
    File inFile = mDataFile.getInputFile(rootPane, selectedFile);
    return loadDocumentFromFile(type, inFile);
  }
  
  /**
   * Refuses a file the application already has open, clearing the file reference. A template, or a
   * type that requires save-as, sets the save-as flag. When the document is titled, the file is
   * then locked and the call returns before the recent-documents update. Any failure, whether a
   * codec result of false or an exception, clears the file reference and returns false.
   */
  public boolean loadDocumentFromFile(DocumentInfo type, File file) {
    boolean result = false;
    
    if (file != null) {
      if (mApp.foundMatch(file) != null) {
        mDataFile.setFile(null);
        return false;
      }
      
      boolean fileIsTemplate = testForTemplate(file);
      
      try {
        result = loadDocumentFromFile(file);
        
        if (result) {
          if (fileIsTemplate || type.shouldPerformSaveAsWhenSaving()) {
            setDocumentShouldSaveAs(true);
            
            if (isDocumentTitled()) {
              mDataFile.lock();
              return true;
            }
          }
          
          if (isDocumentTitled()) {
            mDataFile.lock();
            OpenRecentMenu.addRecentDocument(this);
          }
          else
            mDataFile.setFile(null);
        }
      }
      catch (IOException e) {
        DataFile.showIOError(e);
      }
      catch (Exception e) {
        showError(e.getMessage());
        e.printStackTrace();
      }
      
      if (!result) {
        mDataFile.setFile(null);
      }
    }
    
    return result;
  }
  
  public boolean isMatchWithTemplate(File file) {
    return mDataFile.isMatchWithTemplate(file);
  }
  
  /**
   * Side effects of a template match: the file reference is cleared and the document is marked
   * untitled, which also sets mNeverEmpty.
   */
  protected boolean testForTemplate(File file) {
    if (isMatchWithTemplate(file)) {
      mDataFile.setFile(null);
      setDocumentIsTitled(false);
      return true;
    }
    
    return false;
  }
  
  /**
   * Called with the codec already taken from the new document and before any bytes are read.
   */
  protected void setCodecOptions(@SuppressWarnings("unused") DataCodec codec, @SuppressWarnings("unused") File inFile) {
  }
  
  /**
   * A fresh document instance is created first, so the codec fills an empty document. The stream
   * is closed in finally even if the codec throws. The document is marked titled whenever the
   * codec returns normally, even with false.
   */
  protected boolean loadDocumentFromFile(File file) throws Exception {
    createDocumentInstance(this); // Clears the document
    InputStream inStriffFile = null;
    
    try {
      inStriffFile = new BufferedInputStream(new FileInputStream(file));
      DataCodec dataCodec = document.getDataCodec();
      setCodecOptions(dataCodec, file);
      boolean result = dataCodec.loadFromStream(inStriffFile);
      setDocumentIsTitled(true);
      return result;
    }
    finally {
      if (inStriffFile != null)
        inStriffFile.close();
    }
  }
  
  public boolean saveDocument() {
    return saveDocument(false);
  }
  
  public boolean saveDocument(boolean performSaveAs) {
    // Uses the active window, or else the first one. With no windows the result is false and
    // nothing is written.
    return this.saveDocument(document, topDocumentWindow(), performSaveAs);
  }
  
  public boolean saveDocument(RDocument aDocument, DocumentWindow aDocumentWindow) {
    return this.saveDocument(aDocument, aDocumentWindow, false);
  }
  
  /**
   * Example: a new untitled window with no edits gives true; after any load or titling,
   * mNeverEmpty makes it false for good.
   */
  public boolean isEmptyDocument() {
    return !destroyed && !mNeverEmpty && mDataFile.getFile() == null && !document.isModified();
  }
  
  /**
   * aDocument only receives the needs-data notice; the data written comes from this controller's
   * own document codec. A null window means no save and a false result. On success the change
   * count is reset, the titles are refreshed and the document is added to the recent list.
   */
  public boolean saveDocument(RDocument aDocument, DocumentWindow aDocumentWindow, boolean performSaveAs) {
    assert !destroyed : "Can't save destroyed document";
    boolean result = false;
    aDocument.fireDocumentNeedsData();
    DataCodec dataCodec = document.getDataCodec();
    
    if (aDocumentWindow != null) {
      RootPaneContainer rootPaneContainer = aDocumentWindow.getRootPaneContainer();
      result = mDataFile.doSaveOrSaveAs(rootPaneContainer, performSaveAs, dataCodec);
    }
    
    if (result) {
      document.getUndoSystem().resetChangeCount();
      setWindowTitle();
      OpenRecentMenu.addRecentDocument(this);
    }
    
    return result;
  }
  
  /**
   * Writes through a separate DataFile with autolocking off, always showing the save-as dialog, so
   * mDataFile and its lock stay as they were. Success resets the change count but leaves titles
   * and the recent list unchanged.
   */
  public boolean saveAsTemplate() {
    assert !destroyed : "Can't save destroyed document as template";
    boolean result = false;
    document.fireDocumentNeedsData();
    DocumentWindow documentWindow = topDocumentWindow();
    
    if (documentWindow == null)
      return false;
    
    RootPaneContainer rootPaneContainer = documentWindow.getRootPaneContainer();
    DataCodec dataCodec = document.getDataCodec();
    String description = MessageFormat.format(AppRes.r.get("app.0.template"), DataFile.sUntitledName);
    DataFile tmpDataFile = mDataFile.createTemplateDataFile(description);
    tmpDataFile.enableAutolocking(false);
    result = tmpDataFile.doSaveOrSaveAs(rootPaneContainer, true, dataCodec);
    
    if (result)
      document.getUndoSystem().resetChangeCount();
    
    return result;
  }
  
  boolean isThisInputFile(File file) {
    assert !destroyed : "Destroyed document don't have input file ref";
    // File.equals compares abstract pathnames, so two different spellings of the same file do not
    // match.
    return file.equals(mDataFile.getFile());
  }
  
  public void setInputFile(File file) {
    assert !destroyed : "Can't set input file of destroyed document";
    mDataFile.setFile(file);
  }
  
  protected DataFile getInputFile() {
    return mDataFile;
  }
  
  protected void setWindowTitle() {
    if (destroyed)
      return;
    
    for (Iterator<DW> iterator = documentWindowsIterator(); iterator.hasNext();) {
      DW documentWindow = iterator.next();
      documentWindow.setTitle(this);
    }
  }
  
  public static void showUserError(RDocument.UserException e) {
    String message = e.getUserMessage();
    
    // Nothing is shown when the exception has no user message.
    if (message != null)
      showError(message);
  }
  
  public static void showError(String message) {
    // Null parent, so the dialog is not tied to any document window.
    JOptionPane.showMessageDialog(null, message, UIRes.r.getBundle().getString("ioLoadError"), JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * Removes the window from both the list and the map.
   */
  public void removeWindow(DW frame) {
    assert !destroyed : "Can't remove destroyed document";
    documentWindows.remove(frame);
    mWindowMap.remove(frame.getWindow());
  }
  
  /**
   * Re-keys the map when a document window swaps its frame; the list holds the DW itself and needs
   * no change.
   */
  void replaceWindow(DW documentWindow, JFrame oldWindow, JFrame newWindow) {
    mWindowMap.remove(oldWindow);
    mWindowMap.put(newWindow, documentWindow);
  }
  
  private void addWindowTracker(DocumentWindow<D, DC, DW, E> aDocumentWindow) {
    // The activation handler resolves the source through the map, so an unregistered window sets
    // the active window to null. The listener removes itself when its window closes.
    WindowAdapter windowAdapter = new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        if (destroyed)
          return;
        
        Window window = (Window) e.getSource();
        DW documentWindow = mWindowMap.get(window);
        mActiveWindow = documentWindow;
      }
      
      public void windowClosed(WindowEvent arg0) {
        Window window = arg0.getWindow();
        window.removeWindowListener(this);
      }
    };
    
    aDocumentWindow.getWindow().addWindowListener(windowAdapter);
  }
  
  public String getFileName() {
    assert !destroyed : "Can't get file name of destroyed document";
    return mDataFile.getName();
  }
  
  public String getFilePath() {
    assert !destroyed : "Can't get file path of destroyed document";
    return mDataFile.getPath();
  }
  
  /**
   * Unlike setInputFile, this has no destroyed check.
   */
  public void changeFilePath(File aFile) {
    mDataFile.setFile(aFile);
  }
  
  @Nullable
  public DocumentWindow<D, DC, DW, E> findWindow(Window window) {
    if (!destroyed) {
      for (DocumentWindow<D, DC, DW, E> documentWindow : documentWindows) {
        if (documentWindow.getWindow() == window)
          return documentWindow;
      }
    }
    
    return null;
  }
  
  public boolean openURLInternally(@SuppressWarnings("unused") URL URL) {
    return false;
  }
  
  /**
   * A second call does nothing. Unlocking releases the lock taken on a successful load.
   * destroyOverride runs after the fields are nulled but before the destroyed flag is set.
   */
  void destroy() {
    if (destroyed)
      return;
    
    documentWindows.clear();
    mWindowMap.clear();
    documentWindows = null;
    mActiveWindow = null;
    mApp = null;
    
    if (mDataFile != null)
      mDataFile.unlock();
    
    mDataFile = null;
    destroyOverride();
    destroyed = true;
  }
  
  protected void destroyOverride() {
  }
  
  public boolean isDocumentTitled() {
    return mDocumentIsTitled;
  }
  
  protected void setDocumentIsTitled(boolean documentIsTitled) {
    mDocumentIsTitled = documentIsTitled;
    mNeverEmpty = true;
  }
  
  public boolean wasDocumentImported() {
    return mDocumentWasImported;
  }
  
  public void setDocumentWasImported(boolean documentWasImported) {
    mDocumentWasImported = documentWasImported;
  }
  
  public boolean documentShouldSaveAs() {
    return mDocumentShouldSaveAs;
  }
  
  public void setDocumentShouldSaveAs(boolean documentShouldSaveAs) {
    mDocumentShouldSaveAs = documentShouldSaveAs;
  }
  
  /**
   * Hook for subclasses, called before the save confirmation
   * dialog is shown when closing a modified document.
   */
  protected void closeAboveAllWindows() {
  }
}
