package com.lorrerel.ui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button whose margin around its icon or text is set, for small buttons in tool bars.
 */
public class InsetButton extends JButton {
  private static final long serialVersionUID = 1L;

  public InsetButton() {
    // Not focusable, so a click leaves keyboard focus where it was.
    setFocusable(false);
  }

  public void setInsets(Insets insets) {
    // The margin is the space between the button's border and its icon or text.
    setMargin(insets);
  }
}
