package app.geom;

import app.graph.model.ArrayBendCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * An immutable path through a sequence of points.
 */
public class Polyline {
  private final Point3[] points;

  public Polyline() {
    points = new Point3[0];
  }

  /** A path through the points of the list, in list order. */
  public Polyline(List points) {
    // toArray copies the list, so later changes to it do not reach this path; an element that is
    // not a Point3 throws ArrayStoreException.
    this.points = (Point3[]) points.toArray(new Point3[0]);
  }

  /** The points as a new list. */
  public Vector points() {
    Vector v = new Vector(points.length);
    Collections.addAll(v, points);
    return v;
  }

  public Point3[] getPoints() {
    // A copy, so callers cannot change the path's points.
    return points.clone();
  }

  /** The same path walked from its end to its start. */
  public Polyline reversed() {
    ArrayList l = new ArrayList(points.length);
    for (int i = points.length - 1; i >= 0; i--) l.add(points[i]);
    return new Polyline(l);
  }

  public int size() {
    return points.length;
  }

  /** A cursor over the straight segments between consecutive points. */
  public EdgeLayoutCursor segments() {
    // A path of 0 or 1 points has no segments; Math.max keeps the length from being -1.
    EdgeLayout[] segs = new EdgeLayout[Math.max(0, points.length - 1)];
    for (int i = 0; i < segs.length; i++) segs[i] = new EdgeLayout(points[i], points[i + 1]);
    return new SegmentCursor(segs);
  }

  /** A cursor over the points. */
  public PathCursor cursor() {
    return new PointCursor(points);
  }

  private static class SegmentCursor extends ArrayBendCursor implements EdgeLayoutCursor {
    SegmentCursor(EdgeLayout[] segs) {
      super(segs);
    }

    public EdgeLayout segment() {
      return (EdgeLayout) items[pos];
    }
  }

  private static class PointCursor extends ArrayBendCursor implements PathCursor {
    PointCursor(Point3[] points) {
      super(points);
    }

    public Point3 point() {
      return (Point3) items[pos];
    }
  }
}
