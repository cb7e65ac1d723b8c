package app.geom;

import java.awt.geom.Rectangle2D;

/**
 * Geometric helper functions.
 */
public class Geometry {
  private Geometry() {
  }

  public static double toRadians(double degrees) {
    return degrees * Math.PI / 180;
  }

  public static double toDegrees(double radians) {
    return radians * 180 / Math.PI;
  }

  /** Whether the three points lie on one straight line. */
  public static boolean isCollinear(Point3 a, Point3 b, Point3 c) {
    return Math.abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) < 1e-9;
  }

  /** Stores the smallest rectangle holding both a and b in result and returns it. */
  public static Rectangle2D.Double union(Rectangle2D.Double a, Rectangle2D.Double b, Rectangle2D.Double result) {
    Rectangle2D.union(a, b, result);
    return result;
  }
}
