package com.lorrerel.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The menu item of the framework's menus.
 */
public class RMenuItem extends JMenuItem {
  private static final long serialVersionUID = 1L;

  public RMenuItem() {
  }

  public RMenuItem(Action action) {
    super(action);
  }

  public RMenuItem(String text, boolean enabled) {
    super(text);
    setEnabled(enabled);
  }

  public RMenuItem(String text, Icon icon, boolean enabled) {
    super(text, icon);
    setEnabled(enabled);
  }

  /**
   * The root pane of the window the component belongs to; for a component in a popup menu, that of
   * the component the menu was opened on.
   */
  public static JRootPane getRootPane(Component component) {
    Component c = component;
    while (c != null) {
      // A popup menu is not inside the window, so the walk follows its invoker. The root pane of a
      // popup's own window is passed over for the same reason.
      if (c instanceof JPopupMenu && ((JPopupMenu) c).getInvoker() != null)
        c = ((JPopupMenu) c).getInvoker();
      else if (c instanceof JRootPane && !(c.getParent() instanceof JPopupMenu))
        return (JRootPane) c;
      else
        c = c.getParent();
    }
    // Used when the walk ends without finding a root pane.
    return SwingUtilities.getRootPane(component);
  }
}
