package layout.crossing;

import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Node2;

/**
 * A run of edge ends on one side of a node: side 0 is north, 1 east, 2 south, 3 west. Positions
 * along a side are measured counterclockwise from its corner: north from right to left, west
 * from top to bottom, south from left to right, east from bottom to top. The offset is the
 * position of the next end, the spacing the distance between neighbouring ends.
 */
public class Segment {
  private final Graph2 graph;
  private final Node2 node;
  private final int side;
  private final EdgeList edges = new EdgeList();
  private double spacing;
  private double offset;

  public Segment(Graph2 graph, Node2 node, int side) {
    this.graph = graph;
    this.node = node;
    this.side = side;
  }

  /** Puts the edge before the others of the run. */
  public void add(Edge2 edge) {
    // Edges added one after another with add end up in reverse order.
    edges.addFirst(edge);
  }

  /** Puts the edge after the others of the run. */
  public void append(Edge2 edge) {
    edges.addLast(edge);
  }

  public int count() {
    return edges.size();
  }

  /** The edges of the run in order. */
  public EdgeList edges() {
    return edges;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  /** The length of the side. */
  public double getWidth() {
    // Even sides (north, south) run along the width, odd ones along the height.
    return side % 2 == 0 ? graph.getWidth(node) : graph.getHeight(node);
  }

  /**
   * The point of the next end, at the offset along a side of length w and dx outside it; the
   * offset then moves on by the spacing.
   */
  public Point3 offsetFor(double w, double dx) {
    // Each call returns the current offset and moves on: offset 0 with spacing 10 gives 0, 10, 20.
    double t = offset;
    offset += spacing;
    double x = graph.getX(node);
    double y = graph.getY(node);
    switch (side) {
      case 0:
        // North is measured from the right: with x = 100, w = 40 and t = 10, the point is at x
        // 130, dx above the top.
        return new Point3(x + w - t, y - dx);
      case 1:
        // East is measured from the bottom, dx right of the node.
        return new Point3(x + graph.getWidth(node) + dx, y + w - t);
      case 2:
        return new Point3(x + t, y + graph.getHeight(node) + dx);
      default:
        // Covers west and any side value above 3.
        return new Point3(x - dx, y + t);
    }
  }
}
