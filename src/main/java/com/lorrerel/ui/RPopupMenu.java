package com.lorrerel.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A context menu whose action items are RMenuItems; adding a null action adds a separator.
 */
public class RPopupMenu extends JPopupMenu {
  private static final long serialVersionUID = 1L;

  @Override
  public JMenuItem add(Action action) {
    // Gives the same null-as-separator rule as RMenu.
    if (action == null) {
      addSeparator();
      return null;
    }
    // super.add builds the item with createActionComponent, so it is an RMenuItem.
    return super.add(action);
  }

  @Override
  protected JMenuItem createActionComponent(Action action) {
    return new RMenuItem(action);
  }
}
