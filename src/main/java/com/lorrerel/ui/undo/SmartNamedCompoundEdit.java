package com.lorrerel.ui.undo;

import com.lorrerel.NamedCompoundEdit;

import javax.swing.UIManager;

/**
 * A named compound edit, one step of a document's undo history, that keeps the name it was made
 * with even where a subclass shows another, so a following edit can tell whether it continues
 * the same command.
 */
public class SmartNamedCompoundEdit extends NamedCompoundEdit {
  private static final long serialVersionUID = 1L;
  private final String mFinishName;

  public SmartNamedCompoundEdit(String name) {
    super(name);
    // Kept apart from the shown name, which a subclass may replace.
    mFinishName = name;
  }

  /**
   * Undo and redo show this edit's own name, not that of the last edit within it: the name a
   * subclass shows, or else the name the edit was made with.
   */
  @Override
  public String getUndoPresentationName() {
    // UIManager supplies the localized undo word, and the shown name follows after one space.
    return UIManager.getString("AbstractUndoableEdit.undoText") + " " + shownName();
  }

  @Override
  public String getRedoPresentationName() {
    return UIManager.getString("AbstractUndoableEdit.redoText") + " " + shownName();
  }

  private String shownName() {
    String name = getPresentationName();
    // Falls back to the name the edit was made with when getPresentationName yields null.
    return name != null ? name : mFinishName;
  }

  /** The name the edit was made with. */
  public String getFinishName() {
    return mFinishName;
  }
}
