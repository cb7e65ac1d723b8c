/*
 * Puts each constrained end of an edge between two input nodes at the middle of a side of its node
 * and adds one stub bend just outside that side. route reads each edge's source and target
 * constraints and its segment-length setting from the graph's data providers, then calls attach
 * once per constrained end. attach rewrites the end point and the bend list of the edge path in
 * place.
 */
package layout.crossing;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.PortConstraint;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import layout.hierarchic.incremental.crossing.PortOptimizer;

/**
 * Edge router of the hierarchic layout that honours port constraints: an edge end with a
 * constraint is moved to the middle of the first allowed side of its node, and the edge leaves
 * that side at a right angle, for the least segment length of its edge settings, before it
 * joins its route.
 */
public class EdgeRouter implements LayoutStage2 {
  public void route(Graph2 graph, Layering layering, EdgeClassifier classifier) {
    BoolDataProvider sources = graph.getDataProvider(PortConstraint.SOURCE_CONSTRAINT_KEY);
    BoolDataProvider targets = graph.getDataProvider(PortConstraint.TARGET_CONSTRAINT_KEY);
    BoolDataProvider settings = graph.getDataProvider(CoreLayouter.PORT_OPTIMIZER_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // An edge is handled only if both of its end nodes are input nodes (type 0); an edge
      // touching an inserted node is left as it is.
      if (classifier.getInfo(e.source()).getType() != 0 || classifier.getInfo(e.target()).getType() != 0) {
        continue;
      }
      Object setting = settings == null ? null : settings.get(e);
      // An edge with no PortOptimizer setting gets a stub of 10.
      double stub = setting instanceof PortOptimizer ? ((PortOptimizer) setting).getMinimumSegmentLength() : 10;
      if (sources != null && sources.get(e) instanceof PortConstraint) {
        attach(graph, e, e.source(), ((PortConstraint) sources.get(e)).sides(), true, stub);
      }
      if (targets != null && targets.get(e) instanceof PortConstraint) {
        attach(graph, e, e.target(), ((PortConstraint) targets.get(e)).sides(), false, stub);
      }
    }
  }

  private static void attach(Graph2 graph, Edge2 e, Node2 v, int sides, boolean atSource, double stub) {
    double w = graph.getWidth(v) / 2;
    double h = graph.getHeight(v) / 2;
    double dx = 0;
    double dy = 0;
    // The sides are tried in the order north, south, east, west, so the first set bit in that
    // order wins; with no side bit set the end is not touched.
    if ((sides & PortConstraint.NORTH) != 0) dy = -h;
    else if ((sides & PortConstraint.SOUTH) != 0) dy = h;
    else if ((sides & PortConstraint.EAST) != 0) dx = w;
    else if ((sides & PortConstraint.WEST) != 0) dx = -w;
    else return;
    EdgePath path = graph.getEdgePath(e);
    Point3 old = atSource ? path.start() : path.end();
    // End points are offsets from the node centre; an end already at this side's middle returns
    // early, so a second stub is never added.
    if (old.x == dx && old.y == dy) return;
    Point3 port = new Point3(dx, dy);
    // Worked example: a 40 by 20 node centred at (100, 50) with a north port and stub 10 gives
    // offset (0, -10) and bend (100, 30), because signum(0) keeps x at the centre.
    double sx = graph.getCenterX(v) + dx + Math.signum(dx) * stub;
    double sy = graph.getCenterY(v) + dy + Math.signum(dy) * stub;
    java.util.ArrayList<Point3> bends = new java.util.ArrayList<>();
    for (int i = 0; i < path.size(); i++) bends.add(path.pointAt(i));
    // The stub bend goes first for a source end and last for a target end, so the segment from the
    // port to the stub is the straight one.
    if (atSource) {
      bends.add(0, new Point3(sx, sy));
      path.setStart(port);
    } else {
      bends.add(new Point3(sx, sy));
      path.setEnd(port);
    }
    graph.setBends(e, bends);
  }
}
