/*
 * Holds fixed coordinates and measures distances between points; ordering sorts by x and breaks
 * ties by y, so (1,5) comes before (2,0), which comes before (2,3).
 */
package app.geom;

/**
 * An immutable point in the plane. Points order by x, then by y.
 */
public class Point3 implements Comparable {
  /** The point (0, 0). */
  public static final Point3 ORIGIN = new Point3();

  public final double x;
  public final double y;

  public Point3() {
    this(0, 0);
  }

  public Point3(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public static double distance(double x1, double y1, double x2, double y2) {
    return Math.hypot(x2 - x1, y2 - y1);
  }

  public static double distance(Point3 a, Point3 b) {
    return distance(a.x, a.y, b.x, b.y);
  }

  /** The vector from a to b. */
  public static Point3 delta(Point3 a, Point3 b) {
    return new Point3(b.x - a.x, b.y - a.y);
  }

  public double distanceTo(Point3 p) {
    return distance(x, y, p.x, p.y);
  }

  public double distanceTo(double px, double py) {
    return distance(x, y, px, py);
  }

  /**
   * Casts without checking, so comparing with anything but a Point3 throws ClassCastException;
   * Double.compare puts -0.0 below 0.0 and NaN after every number.
   */
  public int compareTo(Object o) {
    Point3 p = (Point3) o;
    int c = Double.compare(x, p.x);
    return c != 0 ? c : Double.compare(y, p.y);
  }

  /**
   * Uses ==, so 0.0 and -0.0 count as equal here though compareTo orders them apart, and a point
   * with a NaN coordinate is never equal to any point.
   */
  public boolean equals(Object o) {
    return o instanceof Point3 && ((Point3) o).x == x && ((Point3) o).y == y;
  }

  public int hashCode() {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }

  public String toString() {
    return "(" + x + "," + y + ")";
  }
}
