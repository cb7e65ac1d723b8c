package com.lorrerel.ui;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item for a toggle action, showing and setting the action's shared state.
 */
public class RCheckBoxMenuItem extends JCheckBoxMenuItem {
  private static final long serialVersionUID = 1L;

  public RCheckBoxMenuItem(ToggleAction action) {
    super(action);
    // Sharing the action's model keeps every item and button for the action in the same checked
    // state.
    setModel(action.getModel());
  }
}
