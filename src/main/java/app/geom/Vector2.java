package app.geom;

/**
 * A direction and length in the plane.
 */
public class Vector2 {
  private double dx;
  private double dy;

  /** The vector from the second point to the first. */
  public Vector2(Point3 to, Point3 from) {
    // The first argument is the head: to (3,4), from (1,1) gives (2,3).
    this(to.x - from.x, to.y - from.y);
  }

  public Vector2(Vector2 v) {
    this(v.dx, v.dy);
  }

  private Vector2(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  public double length() {
    return Math.hypot(dx, dy);
  }

  /** Multiplies this vector by the given factor. */
  public void scale(double factor) {
    dx *= factor;
    dy *= factor;
  }

  /** Adds the given vector to this one. */
  public void add(Vector2 v) {
    dx += v.dx;
    dy += v.dy;
  }

  /** The vector of length 1 turned by a right angle from the given one. */
  public static Vector2 orthogonal(Vector2 v) {
    // Turned counter-clockwise in a y-up frame: (1,0) gives (0,1). A zero vector gives NaN parts.
    return new Vector2(-v.dy / v.length(), v.dx / v.length());
  }

  /** The point moved by the vector. */
  public static Point3 translate(Point3 p, Vector2 v) {
    return new Point3(p.x + v.dx, p.y + v.dy);
  }
}
