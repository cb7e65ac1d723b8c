package app.geom;

/**
 * The infinite straight line through two points.
 */
public class Line2 {
  private final Point3 p1;
  private final Point3 p2;

  public Line2(Point3 p1, Point3 p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  /** The crossing point of the two lines, or null if they are parallel. */
  public static Point3 intersection(Line2 a, Line2 b) {
    double dxa = a.p2.x - a.p1.x, dya = a.p2.y - a.p1.y;
    double dxb = b.p2.x - b.p1.x, dyb = b.p2.y - b.p1.y;
    // det is the cross product of the two directions; zero means parallel or identical lines, and
    // both give null.
    double det = dxa * dyb - dya * dxb;
    if (det == 0) return null;
    double num = (b.p1.x - a.p1.x) * dyb - (b.p1.y - a.p1.y) * dxb;
    return new Point3(a.p1.x + num * dxa / det, a.p1.y + num * dya / det);
  }
}
