package app.graph.layout;

/**
 * The box of a label in absolute coordinates, which a layout may move.
 */
public interface LabelLayout {
  double getX();

  double getY();

  double getWidth();

  double getHeight();

  /**
   * x and y are the new upper left corner, in absolute coordinates.
   */
  void setLocation(double x, double y);
}
