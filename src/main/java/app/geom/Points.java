/*
 * Builds points whose coordinates can be changed later through setX and setY; each factory returns
 * a new instance, so moving one point never moves another.
 */
package app.geom;

import java.awt.geom.Point2D;

/**
 * Makes movable points.
 */
public class Points {
  private Points() {
  }

  public static MutablePoint2 of(double x, double y) {
    return new Simple(x, y);
  }

  /** The point (0, 0). */
  public static MutablePoint2 create() {
    return new Simple(0, 0);
  }

  /** The point given by the first two numbers of the array. */
  public static MutablePoint2 fromArray(double[] coords) {
    // Reads only indices 0 and 1; an array shorter than two throws ArrayIndexOutOfBoundsException,
    // and further entries are ignored.
    return new Simple(coords[0], coords[1]);
  }

  public static MutablePoint2 fromPoint(Point2D p) {
    return new Simple(p.getX(), p.getY());
  }

  private static final class Simple implements MutablePoint2 {
    private double x;
    private double y;

    Simple(double x, double y) {
      this.x = x;
      this.y = y;
    }

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public void setX(double x) {
      this.x = x;
    }

    public void setY(double y) {
      this.y = y;
    }
  }
}
