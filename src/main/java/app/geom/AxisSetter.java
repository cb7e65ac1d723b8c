package app.geom;

/**
 * Takes x and y values, one at a time.
 */
public interface AxisSetter {
  /**
   * The two coordinates are set by separate calls, x and y independently.
   */
  void setX(double x);

  void setY(double y);
}
