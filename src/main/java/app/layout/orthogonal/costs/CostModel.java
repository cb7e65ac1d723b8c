/*
 * Adds to the route's bend count a charge for every segment that touches a node box other than the
 * edge's own ends. A node crossed by two segments is charged twice.
 */
package app.layout.orthogonal.costs;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/** Prices a route: each bend costs 1, each node other than its ends that it runs through 10. */
public class CostModel {
  public int cost(Graph2 graph, Edge2 e) {
    EdgePath path = graph.getEdgePath(e);
    int cost = path.size();
    Point3 p = graph.getSourcePoint(e);
    // A path with n bends has n + 1 segments. For example, 2 bends give 3 segments, the last
    // ending at the target point.
    for (int i = 0; i <= path.size(); i++) {
      Point3 q = i < path.size() ? path.pointAt(i) : graph.getTargetPoint(e);
      Line2D.Double segment = new Line2D.Double(p.x, p.y, q.x, q.y);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        Rectangle2D.Double box = new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
        if (v != e.source() && v != e.target() && segment.intersects(box)) {
          cost += 10;
        }
      }
      // Each segment starts where the previous one ended.
      p = q;
    }
    return cost;
  }
}
