package com.lorrerel.ui;

import javax.swing.JToolBar;

/**
 * The document window's toolbar: fixed in place, its buttons not taking the keyboard focus from the
 * document.
 */
public class RToolbar extends JToolBar {
  private static final long serialVersionUID = 1L;

  public RToolbar() {
    setFloatable(false);
    setFocusable(false);
  }
}
