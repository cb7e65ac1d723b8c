/*
 * Builds the edge path from cubic Bezier segments, one between each pair of consecutive points
 * running from the source point through the bends to the target point. The finished curve is then
 * handed on to have its ends trimmed.
 */
package app.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * An edge drawn as a smooth curve through its bends (a Catmull-Rom spline).
 */
public class SplineShape extends PolylineShape {
  public SplineShape() {
  }

  public SplineShape(ShapeBase s) {
    super(s);
  }

  public ShapeBase cloneShape(ShapeBase s) {
    return new SplineShape(s);
  }

  protected byte buildPath(Point2D start, Point2D end) {
    ArrayList pts = new ArrayList();
    pts.add(getSourcePoint());
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      pts.add(new Point2D.Double(bc.bend().getX(), bc.bend().getY()));
    }
    pts.add(getTargetPoint());
    GeneralPath curve = new GeneralPath();
    Point2D p0 = (Point2D) pts.get(0);
    curve.moveTo((float) p0.getX(), (float) p0.getY());
    for (int i = 0; i < pts.size() - 1; i++) {
      // Neighbors are clamped at the ends, so the first segment uses b as a and the last uses c as
      // d. For points (0,0), (6,0) and (6,6), the first segment gets control points (1,0) and
      // (5,-1).
      Point2D a = (Point2D) pts.get(Math.max(0, i - 1)), b = (Point2D) pts.get(i);
      Point2D c = (Point2D) pts.get(i + 1), d = (Point2D) pts.get(Math.min(pts.size() - 1, i + 2));
      curve.curveTo((float) (b.getX() + (c.getX() - a.getX()) / 6), (float) (b.getY() + (c.getY() - a.getY()) / 6),
          (float) (c.getX() - (d.getX() - b.getX()) / 6), (float) (c.getY() - (d.getY() - b.getY()) / 6),
          (float) c.getX(), (float) c.getY());
    }
    return PathHitHelper.trimPathEnds(this, curve, path, start, end);
  }
}
