package com.lorrerel.ui;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

/**
 * A resource action with an on-off state, kept in the button model under "toggle" that the check
 * box items and toggle buttons showing the action share.
 */
public class ToggleAction extends ResAction {
  private static final long serialVersionUID = 1L;
  public static final String TOGGLE_KEY = "toggle";

  public ToggleAction(ActionResource actionResource) {
    super(actionResource);
    // One model per action, so every check box item and toggle button built from it shows and
    // flips the same state.
    putValue(TOGGLE_KEY, new JToggleButton.ToggleButtonModel());
  }

  public JToggleButton.ToggleButtonModel getModel() {
    return (JToggleButton.ToggleButtonModel) getValue(TOGGLE_KEY);
  }

  /** The shared model has already flipped when a button or item was used; nothing more to do here. */
  @Override
  public void actionPerformed(ActionEvent e) {
  }
}
