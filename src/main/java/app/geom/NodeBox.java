package app.geom;

import app.graph.layout.Bounds;

/**
 * An immutable axis-parallel rectangle given by its upper left corner and its size.
 */
public class NodeBox implements Bounds {
  public final double x;
  public final double y;
  public final double width;
  public final double height;

  public NodeBox(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  /** Whether the point lies inside the box or on its border. */
  public boolean contains(Point3 p) {
    // Borders count as inside: a point at x + width is contained, and a box of width 0 still
    // contains its vertical line.
    return p.x >= x && p.x <= x + width && p.y >= y && p.y <= y + height;
  }

  public String toString() {
    return "[" + x + "," + y + "," + width + "," + height + "]";
  }
}
