package com.lorrerel.app;

import com.lorrerel.Res;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The framework's own strings (the app.* keys) and icons.
 */
public class AppRes extends Res {
  public static final AppRes r = new AppRes();

  private AppRes() {
    super("AppRes");
  }

  /** The image with the name beside this class, or null when there is none. */
  public Image getImage(String name) {
    // getIcon gives null for a missing image, and so does this method.
    ImageIcon icon = getIcon(name);
    return icon != null ? icon.getImage() : null;
  }

  /**
   * Lets Escape and the platform's close-window shortcut close the dialog, as its window close
   * box would.
   */
  public static void addCloseActionToDialog(final JDialog dialog) {
    JRootPane rootPane = dialog.getRootPane();
    AbstractAction close = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Posting WINDOW_CLOSING, rather than disposing, lets the dialog's own close handling and
        // window listeners run.
        dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
      }
    };
    // WHEN_IN_FOCUSED_WINDOW makes the key work whichever component in the dialog has focus.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "app.close.dialog");
    // The menu shortcut mask is Command on macOS and Ctrl elsewhere.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "app.close.dialog");
    // Both keystrokes share the one action key.
    rootPane.getActionMap().put("app.close.dialog", close);
  }
}
