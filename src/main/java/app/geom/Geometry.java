package app.geom;

import app.graph.model.DoublyLinkedList;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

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
    // The tolerance 1e-9 applies to the raw cross product, so it does not grow or shrink with the
    // points' spread.
    return Math.abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) < 1e-9;
  }

  /** Stores the smallest rectangle holding both a and b in result and returns it. */
  public static Rectangle2D.Double union(Rectangle2D.Double a, Rectangle2D.Double b, Rectangle2D.Double result) {
    Rectangle2D.union(a, b, result);
    return result;
  }

  /** Stores in result the smallest integer rectangle holding the given rectangle after the transform. */
  public static void transformRect(double x, double y, double w, double h, AffineTransform t, Rectangle result) {
    result.setBounds(t.createTransformedShape(new Rectangle2D.Double(x, y, w, h)).getBounds());
  }

  /** 1 if a, b, c turn counter-clockwise (in a y-up frame), -1 if clockwise, 0 if they lie on one line. */
  public static int orientation(float ax, float ay, float bx, float by, float cx, float cy) {
    // The differences are taken in float but multiplied in double, so the products keep their
    // precision.
    double cross = (double) (bx - ax) * (cy - ay) - (double) (by - ay) * (cx - ax);
    return cross > 0 ? 1 : cross < 0 ? -1 : 0;
  }

  /** The point of the segment from (x1, y1) to (x2, y2) nearest to (px, py). */
  public static Point3 nearestPoint(double px, double py, double x1, double y1, double x2, double y2) {
    double dx = x2 - x1, dy = y2 - y1;
    double len = dx * dx + dy * dy;
    // t is clamped to [0, 1], so points past an end snap to it; a zero-length segment gives its
    // start. E.g. (5,5) on (0,0)-(10,0): t=0.5, (5,0).
    double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len));
    return new Point3(x1 + t * dx, y1 + t * dy);
  }

  /** The corners of the convex hull of the points (Point3) of the list, in clockwise order (in a y-up frame). */
  public static DoublyLinkedList convexHull(DoublyLinkedList points) {
    ArrayList<Point3> p = new ArrayList<>(points);
    p.sort(null);
    DoublyLinkedList hull = new DoublyLinkedList();
    if (p.size() < 3) {
      hull.addAll(p);
      return hull;
    }
    Point3[] h = new Point3[2 * p.size()];
    int k = 0;
    // Two passes over the sorted points, forward then backward, each build one side of the hull;
    // popping on cross >= 0 also drops collinear points, so only corners stay.
    for (int pass = 0; pass < 2; pass++) {
      int start = k;
      for (int i = 0; i < p.size(); i++) {
        Point3 q = p.get(pass == 0 ? i : p.size() - 1 - i);
        while (k >= start + 2 && cross(h[k - 2], h[k - 1], q) >= 0) k--;
        h[k++] = q;
      }
      // Each pass ends on the point the next pass starts with; stepping back keeps it once.
      k--;
    }
    for (int i = 0; i < k; i++) hull.add(h[i]);
    return hull;
  }

  private static double cross(Point3 o, Point3 a, Point3 b) {
    return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
  }
}
