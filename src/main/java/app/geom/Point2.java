package app.geom;

/**
 * A point that can be read.
 */
public interface Point2 {
  /**
   * Read-only here; MutablePoint2 adds the setters through AxisSetter.
   */
  double getX();

  double getY();
}
