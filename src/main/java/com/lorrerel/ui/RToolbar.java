package com.lorrerel.ui;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The document window's toolbar: fixed in place, its buttons not taking the keyboard focus from
 * the document, and showing only their icon where the action has one.
 */
public class RToolbar extends JToolBar {
  private static final long serialVersionUID = 1L;

  public RToolbar() {
    setFloatable(false);
    setFocusable(false);
  }

  /** Adds a button for the action (a toggle button sharing its state for a toggle action). */
  public AbstractButton addAction(Action action) {
    AbstractButton button;
    if (action instanceof ToggleAction) {
      button = new JToggleButton(action);
      // Shares the action's model, so the button and menu items stay checked alike.
      button.setModel(((ToggleAction) action).getModel());
    }
    else {
      button = new JButton(action);
    }
    // Clicking then leaves the keyboard focus in the document.
    button.setFocusable(false);
    // The text is hidden only when there is an icon, so actions without one still show their name.
    button.setHideActionText(action.getValue(Action.SMALL_ICON) != null || action.getValue(Action.LARGE_ICON_KEY) != null);
    add(button);
    return button;
  }
}
