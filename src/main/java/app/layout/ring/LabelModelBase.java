package app.layout.ring;

import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

/**
 * Picks the ring of a layout: the nodes within outerRadius of the farthest distance from the
 * centre, and the nodes the fixed map marks, which it marks in turn. It puts them on one circle
 * around the centre, in the order of their angles, roomy enough for each node to have spacing to
 * its neighbours (plus its own size when node sizes are kept). With rotate the ring nodes are also
 * spread to even angles.
 */
class LabelModelBase {
  private IntNodeMap fixed;
  private boolean keepSize;
  private double outerRadius;
  private boolean rotate;
  private double spacing;
  private Point3 center = new Point3();
  private NodeList2 result = new NodeList2();
  private double resultRadius;

  void setFixed(IntNodeMap fixed) {
    this.fixed = fixed;
  }

  void setKeepSize(boolean keepSize) {
    this.keepSize = keepSize;
  }

  void setOuterRadius(double outerRadius) {
    this.outerRadius = outerRadius;
  }

  void setRotate(boolean rotate) {
    this.rotate = rotate;
  }

  void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  void setCenter(Point3 center) {
    this.center = center;
  }

  NodeList2 result() {
    return result;
  }

  double resultRadius() {
    return resultRadius;
  }

  void apply(final Graph2 graph) {
    // This is the farthest centre distance; nodes within outerRadius of it join the ring.
    double far = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      far = Math.max(far, center.distanceTo(graph.getCenter(nc.node())));
    }
    result = new NodeList2();
    double room = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      if (center.distanceTo(graph.getCenter(v)) >= far - outerRadius || (fixed != null && fixed.getBool(v))) {
        result.add(v);
        // The picked node is marked in fixed, so it stays picked on later calls with the same map.
        if (fixed != null) fixed.setBool(v, true);
        // Room is the circumference the ring needs: 10 nodes with spacing 20 need 200, a radius of
        // about 31.8.
        room += spacing + (keepSize ? Math.max(graph.getWidth(v), graph.getHeight(v)) : 0);
      }
    }
    // atan2 yields angles from -π to π, so the order starts just past the negative x-axis.
    result.sort((a, b) -> Double.compare(angle(graph, (Node2) a), angle(graph, (Node2) b)));
    // The radius never falls below far, so ring nodes move outward or stay where they are.
    resultRadius = Math.max(far, room / (2 * Math.PI));
    int i = 0;
    // With rotate, the even angles start at the smallest angle, so the first node keeps its
    // direction.
    double first = result.isEmpty() ? 0 : angle(graph, result.first());
    for (NodeCursor nc = result.cursor(); nc.ok(); nc.next(), i++) {
      double a = rotate ? first + 2 * Math.PI * i / result.size() : angle(graph, nc.node());
      graph.setCenter(nc.node(), center.x + Math.cos(a) * resultRadius, center.y + Math.sin(a) * resultRadius);
    }
  }

  private double angle(Graph2 graph, Node2 v) {
    return Math.atan2(graph.getCenterY(v) - center.y, graph.getCenterX(v) - center.x);
  }
}
