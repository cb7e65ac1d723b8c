package com.lorrerel.ui.undo;

import com.lorrerel.NamedCompoundEdit;

/**
 * A named compound edit that undoes its parts in reverse order and redoes them in order, as one
 * step of the undo history.
 */
public class SmartNamedCompoundEdit extends NamedCompoundEdit {
  private static final long serialVersionUID = 1L;

  public SmartNamedCompoundEdit(String name) {
    super(name);
  }
}
