package app.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * An edge drawn as a chain of cubic curves; the bends are their control points, two per curve.
 * Bends left over after the last full pair are passed through in a straight line.
 */
public class BezierShape extends PolylineShape {
  public BezierShape() {
  }

  public BezierShape(ShapeBase s) {
    super(s);
  }

  public ShapeBase cloneShape(ShapeBase s) {
    return new BezierShape(s);
  }

  protected byte buildPath(Point2D start, Point2D end) {
    ArrayList pts = new ArrayList();
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      pts.add(new Point2D.Double(bc.bend().getX(), bc.bend().getY()));
    }
    Point2D s = getSourcePoint(), t = getTargetPoint();
    GeneralPath curve = new GeneralPath();
    curve.moveTo((float) s.getX(), (float) s.getY());
    int i = 0;
    for (; i + 1 < pts.size(); i += 2) {
      Point2D c1 = (Point2D) pts.get(i), c2 = (Point2D) pts.get(i + 1);
      // Between curves the joint is the midpoint of neighbouring control points; bends a, b, c, d
      // give curves ending at mid(b, c) and at the target.
      Point2D to = i + 2 < pts.size()
          ? mid(c2, (Point2D) pts.get(i + 2)) : t;
      curve.curveTo((float) c1.getX(), (float) c1.getY(), (float) c2.getX(), (float) c2.getY(),
          (float) to.getX(), (float) to.getY());
    }
    // At most one bend is left, since full pairs were used above.
    for (; i < pts.size(); i++) {
      Point2D p = (Point2D) pts.get(i);
      curve.lineTo((float) p.getX(), (float) p.getY());
    }
    // With no bends or an odd count the path has not yet reached the target.
    if (pts.size() % 2 == 1 || pts.isEmpty()) {
      curve.lineTo((float) t.getX(), (float) t.getY());
    }
    return PathHitHelper.trimPathEnds(this, curve, path, start, end);
  }

  private static Point2D mid(Point2D a, Point2D b) {
    return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
  }
}
