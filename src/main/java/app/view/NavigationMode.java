package app.view;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A mode that moves about the view: the left button drags, the middle button scrolls. Its hooks
 * get view coordinates.
 */
public class NavigationMode extends MouseTool {
  public NavigationMode() {
  }

  public NavigationMode(GridContext view) {
    super(view);
  }

  private static boolean middle(MouseEvent e) {
    // lastPressEvent is null until the first press; without one, the left-button path is taken.
    return e != null && SwingUtilities.isMiddleMouseButton(e);
  }

  public void mousePressed(double x, double y) {
    // The button of the last press decides, so drag and release follow the button that started
    // them. Every button but the middle one takes the left path.
    if (middle(lastPressEvent)) {
      startAutoScroll(x, y);
    } else {
      beginDrag(x, y);
    }
  }

  public void mouseDragged(double x, double y) {
    if (middle(lastPressEvent)) {
      updateAutoScroll(x, y);
    } else {
      dragView(x, y);
    }
  }

  public void mouseReleased(double x, double y) {
    if (middle(lastPressEvent)) {
      stopAutoScroll(x, y);
    } else {
      resetCursor(x, y);
    }
  }

  /** The left button went down. */
  public void beginDrag(double x, double y) {
  }

  /** The mouse moved with the left button down. */
  public void dragView(double x, double y) {
  }

  /** The left button went up. */
  public void resetCursor(double x, double y) {
  }

  /** The middle button went down. */
  public void startAutoScroll(double x, double y) {
  }

  /** The mouse moved with the middle button down. */
  public void updateAutoScroll(double x, double y) {
  }

  /** The middle button went up. */
  public void stopAutoScroll(double x, double y) {
  }
}
