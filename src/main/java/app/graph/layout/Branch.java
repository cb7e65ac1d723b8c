package app.graph.layout;

import app.geom.Point3;
import app.graph.model.EdgeCursor;
import app.graph.model.NodeCursor;

/**
 * A stage that runs its core on a transformed drawing and transforms the result back. The mode
 * is a set of bits: 2 swaps x and y, 1 then mirrors x; so mode 3 turns the drawing by a right
 * angle.
 */
public class Branch extends AbstractLayouter2 {
  private final byte mode;

  public Branch(byte mode) {
    this.mode = mode;
  }

  public boolean canLayout(Graph2 graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(Graph2 graph) {
    attach(graph);
    try {
      doLayoutCore(graph);
    } finally {
      detach(graph);
    }
  }

  /** Transforms the drawing. */
  public void attach(Graph2 graph) {
    transform(graph, false);
  }

  /** Transforms the drawing back. */
  public void detach(Graph2 graph) {
    transform(graph, true);
  }

  private void transform(Graph2 graph, boolean back) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // The centre is read before the sizes swap and set after it, so the node keeps its mapped
      // centre under its new size.
      Point3 c = map(graph.getCenter(nc.node()), back);
      if ((mode & 2) != 0) graph.setSize(nc.node(), graph.getHeight(nc.node()), graph.getWidth(nc.node()));
      graph.setCenter(nc.node(), c.x, c.y);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgePath path = graph.getEdgePath(ec.edge());
      // Ports are offsets from the centre and map adds no shift, so mapping them alone keeps them
      // right.
      path.setStart(map(path.start(), back));
      path.setEnd(map(path.end(), back));
      for (int i = 0; i < path.size(); i++) {
        Point3 p = map(path.pointAt(i), back);
        path.setPoint(i, p.x, p.y);
      }
    }
  }

  private Point3 map(Point3 p, boolean back) {
    // Back undoes forward in reverse order: mode 3 takes (1,2) to (2,1), then (-2,1); back gives
    // (2,1), then (1,2).
    if (back && (mode & 1) != 0) p = new Point3(-p.x, p.y);
    if ((mode & 2) != 0) p = new Point3(p.y, p.x);
    if (!back && (mode & 1) != 0) p = new Point3(-p.x, p.y);
    return p;
  }
}
