package com.lorrerel;

import javax.swing.undo.CompoundEdit;

/**
 * A compound edit with a name of its own.
 */
public class NamedCompoundEdit extends CompoundEdit {
  private final String mName;

  public NamedCompoundEdit(String name) {
    mName = name;
  }

  @Override
  public String getPresentationName() {
    // Replaces the name CompoundEdit would take from its last edit.
    return mName;
  }
}
