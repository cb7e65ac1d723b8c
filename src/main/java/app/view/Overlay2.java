package app.view;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The edge shapes painted in a region of a graph, gathered while the graph is painted so that
 * an edge can find the others it crosses. Its size is that of the marks at crossings; with 0 no
 * shapes are gathered.
 */
public class Overlay2 {
  private final List shapes = new ArrayList();
  private final Rectangle2D region = new Rectangle2D.Double();
  private final int size;

  public Overlay2(int size) {
    this.size = size;
  }

  /** The size of the crossing marks; 0 for none. */
  public int size() {
    return size;
  }

  public void clear() {
    // The region is kept.
    shapes.clear();
  }

  /** Sets the region, from its smallest to its largest corner. */
  public void setRegion(double minX, double minY, double maxX, double maxY) {
    region.setFrameFromDiagonal(minX, minY, maxX, maxY);
  }

  /** Adds the shape if it reaches into the region. */
  public void add(ShapeBase shape) {
    // Tested against the region as set at the time of adding. Before setRegion the region is an
    // empty rectangle at the origin.
    if (shape.intersects(region, false)) {
      shapes.add(shape);
    }
  }

  /** The shapes gathered, in the order they were added. */
  public List getShapes() {
    // Returns the list itself, so later adds and clear show through.
    return shapes;
  }
}
