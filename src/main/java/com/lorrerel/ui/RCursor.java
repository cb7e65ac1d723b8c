package com.lorrerel.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * The wait cursor over a window while it is busy, and the cursors for splitter bars.
 */
public class RCursor {
  private RCursor() {
  }

  /** Shows the wait cursor over the window and blocks its mouse input until cancelWait. */
  public static void setWait(RootPaneContainer container) {
    setWait(container.getRootPane());
  }

  public static void setWait(JRootPane rootPane) {
    if (rootPane == null)
      return;
    Component glassPane = rootPane.getGlassPane();
    glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // With a mouse listener, the visible glass pane takes the clicks, so they do not reach the
    // window. It is added only once, so repeated waits do not pile up listeners.
    if (glassPane.getMouseListeners().length == 0)
      glassPane.addMouseListener(new MouseAdapter() {
      });
    glassPane.setVisible(true);
  }

  public static void cancelWait(RootPaneContainer container) {
    cancelWait(container.getRootPane());
  }

  public static void cancelWait(JRootPane rootPane) {
    if (rootPane == null)
      return;
    Component glassPane = rootPane.getGlassPane();
    // A null cursor makes the glass pane inherit its parent's cursor again.
    glassPane.setCursor(null);
    glassPane.setVisible(false);
  }

  /** For a bar dragged up and down. */
  public static Cursor getVertSplitterCursor() {
    return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
  }

  /** For a bar dragged left and right. */
  public static Cursor getHorizSplitterCursor() {
    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
  }
}
