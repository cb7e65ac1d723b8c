/*
 * Pairs a start and an end point into a segment that never changes; toString prints both points
 * joined by a dash.
 */
package app.geom;

/**
 * A straight line segment between two points.
 */
public class EdgeLayout {
  private final Point3 start;
  private final Point3 end;

  public EdgeLayout(Point3 start, Point3 end) {
    this.start = start;
    this.end = end;
  }

  public Point3 getStart() {
    return start;
  }

  public Point3 getEnd() {
    return end;
  }

  public String toString() {
    return start + "-" + end;
  }
}
