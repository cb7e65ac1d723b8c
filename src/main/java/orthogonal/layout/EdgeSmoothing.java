package orthogonal.layout;

import app.geom.Point3;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads the ends of the edges that leave one side of a node: they lie the ratio of the side
 * apart, in the order of the points they run to. An end moves with the bend after it, or a
 * straight edge with its other end, so every segment keeps its direction.
 */
public class EdgeSmoothing implements Core {
  private double ratio = 0.125;

  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  public boolean canLayout(Graph2 graph) {
    return true;
  }

  public void doLayout(Graph2 graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      double w = graph.getWidth(v) / 2;
      double h = graph.getHeight(v) / 2;
      List<List<Object[]>> sides = new ArrayList<>();
      for (int s = 0; s < 4; s++) {
        sides.add(new ArrayList<>());
      }
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        // A self-loop has both ends at this node and is left as it is.
        if (e.source() == e.target()) {
          continue;
        }
        boolean atSource = e.source() == v;
        Point3 p = atSource ? graph.getEdgePath(e).start() : graph.getEdgePath(e).end();
        // Ports are relative to the node centre: y at -h is the top (0), y at h the bottom (1), x
        // at -w the left (2), x at w the right (3). The comparisons are exact, so a port off the
        // border is left alone, and a corner counts as top or bottom.
        int side = p.y == -h ? 0 : p.y == h ? 1 : p.x == -w ? 2 : p.x == w ? 3 : -1;
        if (side >= 0) {
          sides.get(side).add(new Object[] {e, atSource, next(graph, e, atSource)});
        }
      }
      for (int s = 0; s < 4; s++) {
        List<Object[]> ends = sides.get(s);
        // Top and bottom run along x; left and right along y.
        boolean alongX = s < 2;
        ends.sort((a, b) -> Double.compare(along((Point3) a[2], alongX), along((Point3) b[2], alongX)));
        int k = ends.size();
        double length = alongX ? 2 * w : 2 * h;
        // The step is the ratio of the side, shrunk so all ends fit on it: width 80, ratio 0.125
        // and 3 ends give 10, so offsets -10, 0 and 10; with 12 ends min(0.125, 1/11) * 80 is
        // about 7.27.
        double step = k > 1 ? Math.min(ratio, 1.0 / (k - 1)) * length : 0;
        for (int i = 0; i < k; i++) {
          Object[] end = ends.get(i);
          // Offsets are centred on the middle of the side.
          double offset = (i - (k - 1) / 2.0) * step;
          shift(graph, (Edge2) end[0], (Boolean) end[1], alongX, offset);
        }
      }
    }
  }

  private static double along(Point3 p, boolean alongX) {
    return alongX ? p.x : p.y;
  }

  /** The point the end runs to: the bend next to it, or the other end. */
  private static Point3 next(Graph2 graph, Edge2 e, boolean atSource) {
    EdgePath path = graph.getEdgePath(e);
    if (path.size() > 0) {
      return path.pointAt(atSource ? 0 : path.size() - 1);
    }
    return atSource ? graph.getTargetPoint(e) : graph.getSourcePoint(e);
  }

  /** Moves the end to the given offset from the middle of its side, if the route allows it. */
  private static void shift(Graph2 graph, Edge2 e, boolean atSource, boolean alongX, double offset) {
    EdgePath path = graph.getEdgePath(e);
    Point3 port = atSource ? path.start() : path.end();
    Point3 abs = atSource ? graph.getSourcePoint(e) : graph.getTargetPoint(e);
    Point3 next = next(graph, e, atSource);
    // Only an end whose first segment runs straight out of the side is moved; moving any other
    // would bend that segment.
    if (along(abs, alongX) != along(next, alongX)) {
      return;
    }
    // d takes the port from where it is to the wanted offset.
    double d = offset - along(port, alongX);
    double dx = alongX ? d : 0;
    double dy = alongX ? 0 : d;
    if (path.size() > 0) {
      int i = atSource ? 0 : path.size() - 1;
      // The bend moves by the same d, so the segment keeps its direction.
      path.setPoint(i, next.x + dx, next.y + dy);
    } else {
      Point3 other = atSource ? path.end() : path.start();
      Node2 o = atSource ? e.target() : e.source();
      double half = alongX ? graph.getWidth(o) / 2 : graph.getHeight(o) / 2;
      // A straight edge moves its other end too, but only while that end stays within the other
      // node's extent.
      if (Math.abs(along(other, alongX) + d) > half) {
        return;
      }
      Point3 moved = new Point3(other.x + dx, other.y + dy);
      if (atSource) {
        path.setEnd(moved);
      } else {
        path.setStart(moved);
      }
    }
    Point3 movedPort = new Point3(port.x + dx, port.y + dy);
    if (atSource) {
      path.setStart(movedPort);
    } else {
      path.setEnd(movedPort);
    }
  }
}
