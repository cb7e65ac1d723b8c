package app.view;

/**
 * Takes the events of a drag with another button than the left one, so that they start no
 * edit; it ends when the button is released.
 */
public class ClickHandler extends MouseTool {
  public void mouseReleased(double x, double y) {
    // Press and drag are not handled here; the release ends the drag.
    stop();
  }
}
