package app.graph.layout;

/**
 * The box of a node: its upper left corner and its size.
 */
public interface Bounds {
  /**
   * x of the upper left corner, not of the centre.
   */
  double getX();

  double getY();

  double getWidth();

  double getHeight();
}
