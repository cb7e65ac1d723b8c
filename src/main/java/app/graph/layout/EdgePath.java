package app.graph.layout;

import app.geom.Point3;

import java.util.ArrayList;

/**
 * The path of an edge in a layout: the ports at its ends, given relative to the centres of its
 * end nodes, and the bends between them in absolute coordinates.
 */
public class EdgePath {
  /**
   * Ports start at (0,0), the node centres, so a new edge runs centre to centre.
   */
  private Point3 start = new Point3(0, 0);
  private Point3 end = new Point3(0, 0);
  /**
   * Bends are absolute, so moving a node moves its ports but not the bends.
   */
  private final ArrayList<Point3> points = new ArrayList<>();

  /** The number of bends. */
  public int size() {
    return points.size();
  }

  public Point3 pointAt(int index) {
    return points.get(index);
  }

  public void addPoint(double x, double y) {
    points.add(new Point3(x, y));
  }

  public void setPoint(int index, double x, double y) {
    points.set(index, new Point3(x, y));
  }

  /** Removes all bends; the ports stay. */
  public void clear() {
    points.clear();
  }

  /** The source port, relative to the centre of the source node. */
  public Point3 start() {
    return start;
  }

  public void setStart(Point3 p) {
    start = p;
  }

  /** The target port, relative to the centre of the target node. */
  public Point3 end() {
    return end;
  }

  public void setEnd(Point3 p) {
    end = p;
  }
}
