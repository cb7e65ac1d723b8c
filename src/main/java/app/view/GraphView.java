package app.view;

/**
 * A view that shows a graph and is told when it must be drawn again.
 */
public interface GraphView {
  /** Draws the whole view again. */
  void update();

  /** Draws the given area, in world coordinates, again. */
  void repaintRegion(double x, double y, double width, double height);
}
