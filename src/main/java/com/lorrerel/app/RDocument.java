package com.lorrerel.app;

import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.ui.DataCodec;
import com.lorrerel.ui.undo.RUndoSystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

/**
 * The model of one open document: its undo history, which tells whether it is modified, its codec
 * for reading and writing, and find and highlight of its elements. Listeners of the "all" property
 * hear of every change of the undo state.
 */
public abstract class RDocument<D extends RDocument<D, DC, DW, E>, DC extends DocumentController<D, DC, DW, E>, DW extends DocumentWindow<D, DC, DW, E>, E>
  implements DataCodec {
  public static final String ALL_PROPERTY = "all";
  public static final String DOCUMENT_NEEDS_DATA = "documentNeedsData";

  private DocumentController<D, DC, DW, E> mDocumentController;
  private final RUndoSystem mUndoSystem = new RUndoSystem();
  private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

  /** An error the user caused and should be told of in plain words. */
  public static class UserException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserException(String userMessage) {
      super(userMessage);
    }

    public String getUserMessage() {
      return getMessage();
    }
  }

  protected RDocument(DocumentController<D, DC, DW, E> documentController) {
    mDocumentController = documentController;
    // Every undo-state change is passed on as ALL_PROPERTY with a null old value, which
    // PropertyChangeSupport always fires.
    mUndoSystem.addPropertyChangeListener(e -> mPropertyChangeSupport.firePropertyChange(ALL_PROPERTY, null, e.getNewValue()));
  }

  public abstract D getDocument();

  public DocumentController<D, DC, DW, E> documentController() {
    return mDocumentController;
  }

  public RUndoSystem getUndoSystem() {
    return mUndoSystem;
  }

  public boolean isModified() {
    // Modified means the undo system records changes.
    return mUndoSystem.hasChanged();
  }

  public DataCodec getDataCodec() {
    // The document serves as its own codec.
    return this;
  }

  /** Asks the views to push edits not yet committed into the document, as before a save. */
  public void fireDocumentNeedsData() {
    // The null old value makes this fire every time.
    mPropertyChangeSupport.firePropertyChange(DOCUMENT_NEEDS_DATA, null, this);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public abstract Vector<E> find(String searchString, FindAttributes findAttributes);

  public abstract boolean highlight(Vector<E> found, int selection, FindAttributes findAttributes);

  public abstract void unhighlight();

  /** Deletes what is selected; modifiers are those of the command that asked for it. */
  public abstract void deleteSelection(int modifiers);

  /** Lets go of the controller and listeners once the document is closed. */
  protected void destroy() {
    // documentController() returns null from now on; the modified-notification observer checks for
    // that.
    mDocumentController = null;
    mUndoSystem.removeAllUndoSystemListeners();
    // getPropertyChangeListeners wraps listeners added by name in proxies, and
    // removePropertyChangeListener accepts those proxies, so named listeners are removed too.
    for (PropertyChangeListener l : mPropertyChangeSupport.getPropertyChangeListeners())
      mPropertyChangeSupport.removePropertyChangeListener(l);
  }
}
