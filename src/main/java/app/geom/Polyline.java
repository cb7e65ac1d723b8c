package app.geom;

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
    this.points = (Point3[]) points.toArray(new Point3[0]);
  }

  /** The points as a new list. */
  public Vector points() {
    Vector v = new Vector(points.length);
    Collections.addAll(v, points);
    return v;
  }

  public Point3[] getPoints() {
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
    final EdgeLayout[] segs = new EdgeLayout[Math.max(0, points.length - 1)];
    for (int i = 0; i < segs.length; i++) segs[i] = new EdgeLayout(points[i], points[i + 1]);
    return new EdgeLayoutCursor() {
      int pos;

      public boolean ok() {
        return pos >= 0 && pos < segs.length;
      }

      public void next() {
        pos++;
      }

      public void prev() {
        pos--;
      }

      public void reset() {
        pos = 0;
      }

      public void toLast() {
        pos = segs.length - 1;
      }

      public int size() {
        return segs.length;
      }

      public Object current() {
        return segs[pos];
      }

      public EdgeLayout segment() {
        return segs[pos];
      }
    };
  }

  /** A cursor over the points. */
  public PathCursor cursor() {
    return new PathCursor() {
      int pos;

      public boolean ok() {
        return pos >= 0 && pos < points.length;
      }

      public void next() {
        pos++;
      }

      public void prev() {
        pos--;
      }

      public void reset() {
        pos = 0;
      }

      public void toLast() {
        pos = points.length - 1;
      }

      public int size() {
        return points.length;
      }

      public Object current() {
        return points[pos];
      }

      public Point3 point() {
        return points[pos];
      }
    };
  }
}
