package com.lorrerel.ui.undo;

import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.UIRes;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * A document's undo history. It counts the steps between the current state and the last save, so
 * the document knows whether it is modified, and keeps an undo and a redo action whose names and
 * enabled states follow the history.
 */
public class RUndoSystem extends UndoManager implements UndoSystem {
  private static final long serialVersionUID = 1L;
  public static final String STATE_PROPERTY = "undoState";

  // Steps from the saved state: an edit or redo adds one, an undo takes one away.
  private int mChangeCount;
  // Set once the saved state can no longer be reached by undo or redo.
  private boolean mSavedStateLost;
  /**
   * Set by every edit, undo and redo, and cleared only by resetChangeRecent, so callers can see
   * activity since they last cleared it.
   */
  private boolean mChangedRecently;
  private PropertyChangeSupport mSupport = new PropertyChangeSupport(this);

  /**
   * Both actions look up their resource names on every refresh as well, so a fallback name is
   * always at hand.
   */
  private final Action mUndoAction = new AbstractAction(new ActionResource("undo", UIRes.r).getViewName()) {
    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(ActionEvent e) {
      // Checked first, so a shortcut with nothing to undo does nothing instead of throwing
      // CannotUndoException.
      if (canUndo())
        undo();
    }
  };

  private final Action mRedoAction = new AbstractAction(new ActionResource("redo", UIRes.r).getViewName()) {
    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(ActionEvent e) {
      if (canRedo())
        redo();
    }
  };

  public RUndoSystem() {
    mUndoAction.putValue(Action.ACCELERATOR_KEY, new ActionResource("undo", UIRes.r).getAccelerator());
    mRedoAction.putValue(Action.ACCELERATOR_KEY, new ActionResource("redo", UIRes.r).getAccelerator());
    refresh();
  }

  @Override
  public synchronized boolean addEdit(UndoableEdit anEdit) {
    // A new edit drops the redo steps; if the saved state lay among them it is gone for good.
    if (mChangeCount < 0)
      mSavedStateLost = true;
    // If the edit to be undone is the same before and after, the new edit was absorbed into the
    // last step or rejected, and no step is counted.
    UndoableEdit before = editToBeUndone();
    boolean added = super.addEdit(anEdit);
    if (editToBeUndone() != before)
      mChangeCount++;
    else if (anEdit.isSignificant() && mChangeCount == 0)
      mSavedStateLost = true; // merged into the step before: undo no longer leads to the saved state
    mChangedRecently = true;
    stateChanged();
    return added;
  }

  @Override
  public synchronized void undo() {
    super.undo();
    // Counted after super.undo, so an undo that throws leaves the count as it was.
    mChangeCount--;
    mChangedRecently = true;
    stateChanged();
  }

  @Override
  public synchronized void redo() {
    super.redo();
    mChangeCount++;
    mChangedRecently = true;
    stateChanged();
  }

  @Override
  public synchronized void discardAllEdits() {
    super.discardAllEdits();
    // Any steps away from the saved state are thrown away with the edits, so the way back is lost.
    if (mChangeCount != 0)
      mSavedStateLost = true;
    stateChanged();
  }

  /** The edit the next undo reverts, or null. */
  @Override
  public UndoableEdit editToBeUndone() {
    return super.editToBeUndone();
  }

  public void clearAllRedoes() {
    // Trims every edit after the one to be undone; with nothing to undo, indexOf gives -1 and
    // trimming starts at index 0.
    trimEdits(edits.indexOf(editToBeUndone()) + 1, edits.size() - 1);
    if (mChangeCount < 0)
      mSavedStateLost = true;
    stateChanged();
  }

  public boolean hasChanged() {
    // The document is modified while the count is off zero in either direction, e.g. -2 after two
    // undos past the save.
    return mSavedStateLost || mChangeCount != 0;
  }

  /** Marks the current state as the saved one. */
  public void resetChangeCount() {
    mChangeCount = 0;
    mSavedStateLost = false;
    stateChanged();
  }

  /** Marks the document changed without an undoable step. */
  public void bumpChange() {
    // No undo or redo can bring the document back, so it stays modified until resetChangeCount.
    mSavedStateLost = true;
    mChangedRecently = true;
    stateChanged();
  }

  public boolean hasChangedRecently() {
    return mChangedRecently;
  }

  public void resetChangeRecent() {
    mChangedRecently = false;
  }

  public void setUndoLimit(int limit) {
    // setLimit may trim edits, so the action names and states are brought up to date.
    setLimit(limit);
    refresh();
  }

  @Override
  public Action getUndoAction() {
    return mUndoAction;
  }

  @Override
  public Action getRedoAction() {
    return mRedoAction;
  }

  public void addUndoButton(JMenuItem item) {
    item.setAction(mUndoAction);
  }

  public void addRedoButton(JMenuItem item) {
    item.setAction(mRedoAction);
  }

  /** Brings the actions' names and enabled states up to date. */
  public void refresh() {
    mUndoAction.setEnabled(canUndo());
    // With nothing to undo, the action shows the plain resource name rather than an edit's name.
    mUndoAction.putValue(Action.NAME, canUndo() ? getUndoPresentationName() : new ActionResource("undo", UIRes.r).getViewName());
    mRedoAction.setEnabled(canRedo());
    mRedoAction.putValue(Action.NAME, canRedo() ? getRedoPresentationName() : new ActionResource("redo", UIRes.r).getViewName());
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    mSupport.addPropertyChangeListener(listener);
  }

  public void removeAllUndoSystemListeners() {
    // Loops over the returned array, so removing inside the loop does not disturb the iteration.
    for (PropertyChangeListener l : mSupport.getPropertyChangeListeners())
      mSupport.removePropertyChangeListener(l);
  }

  private void stateChanged() {
    refresh();
    // The old value is null so the event always fires, even though the new value is always this
    // same object.
    mSupport.firePropertyChange(STATE_PROPERTY, null, this);
  }
}
