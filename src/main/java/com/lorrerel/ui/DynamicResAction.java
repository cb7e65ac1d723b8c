package com.lorrerel.ui;

import java.text.MessageFormat;

import javax.swing.Action;

/**
 * A resource action whose name or tool tip is a pattern filled in with what the action works on at
 * the moment, such as the selected item's name.
 */
public abstract class DynamicResAction extends ResAction {
  private static final long serialVersionUID = 1L;

  public DynamicResAction(ActionResource actionResource) {
    super(actionResource);
  }

  /** Sets the value under key (Action.NAME or Action.SHORT_DESCRIPTION) to its pattern filled with argument. */
  public void configureKey(String key, String argument) {
    ActionResource res = getActionResource();
    // Any key other than SHORT_DESCRIPTION takes the view name's pattern.
    String pattern = Action.SHORT_DESCRIPTION.equals(key) ? res.getToolTip() : res.getViewName();
    // With no pattern the present value is kept. MessageFormat puts argument in place of {0} and
    // treats single quotes in the pattern as quoting.
    if (pattern != null)
      putValue(key, MessageFormat.format(pattern, argument));
  }
}
