package com.lorrerel.ui.undo;

import javax.swing.Action;

/**
 * What scripts see of a document's undo history.
 */
public interface UndoSystem {
  /**
   * RUndoSystem answers these from its UndoManager history.
   */
  boolean canUndo();

  boolean canRedo();

  String getUndoPresentationName();

  String getRedoPresentationName();

  Action getUndoAction();

  Action getRedoAction();
}
