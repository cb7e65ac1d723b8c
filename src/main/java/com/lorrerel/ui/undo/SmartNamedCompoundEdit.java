package com.lorrerel.ui.undo;

import com.lorrerel.NamedCompoundEdit;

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
    mFinishName = name;
  }

  /** The name the edit was made with. */
  public String getFinishName() {
    return mFinishName;
  }
}
