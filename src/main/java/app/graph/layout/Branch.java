package app.graph.layout;

import app.geom.Point3;
import app.graph.model.EdgeCursor;
import app.graph.model.NodeCursor;

/**
 * A stage that runs its core on a transformed drawing and transforms the result back. Mode 1
 * mirrors the x axis, mode 2 the y axis, mode 3 swaps x and y. Each mode is its own inverse.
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
    transform(graph);
    try {
      doLayoutCore(graph);
    } finally {
      transform(graph);
    }
  }

  private void transform(Graph2 graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double x = graph.getX(nc.node()), y = graph.getY(nc.node());
      double w = graph.getWidth(nc.node()), h = graph.getHeight(nc.node());
      if (mode == 3) {
        graph.setSize(nc.node(), h, w);
        graph.setLocation(nc.node(), y, x);
      } else if (mode == 1) {
        graph.setLocation(nc.node(), -x - w, y);
      } else if (mode == 2) {
        graph.setLocation(nc.node(), x, -y - h);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgePath path = graph.getEdgePath(ec.edge());
      path.setStart(map(path.start()));
      path.setEnd(map(path.end()));
      for (int i = 0; i < path.size(); i++) {
        Point3 p = map(path.pointAt(i));
        path.setPoint(i, p.x, p.y);
      }
    }
  }

  private Point3 map(Point3 p) {
    switch (mode) {
      case 1:
        return new Point3(-p.x, p.y);
      case 2:
        return new Point3(p.x, -p.y);
      case 3:
        return new Point3(p.y, p.x);
      default:
        return p;
    }
  }
}
