/*
 * Places a node label just outside its node's box, on the side facing away from the node's
 * neighbours. computeLocation adds up the unit vectors from the box center to the center of each
 * node at the other end of the node's edges, then puts the label on the far side of the dominant
 * axis, 4 units off the box. Without a usable sum the label goes centered below the box. createFor
 * builds a new model bound to the owner's graph and node.
 */
package app.view;

import app.geom.Dimension2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

/**
 * Places a node label outside its node, on the side away from the node's edges.
 */
public class EdgeOppositeLayoutModel extends NodeLabelModel {
  private final RealizedGraph graph;
  private final Node2 node;

  public EdgeOppositeLayoutModel(RealizedGraph graph, Node2 node) {
    this.graph = graph;
    this.node = node;
  }

  public Object createModelParameter() {
    // No parameter: the place depends only on the edges.
    return null;
  }

  public NodeLabelModel createFor(NodeBox labelBox, Figure owner) {
    return new EdgeOppositeLayoutModel(owner.getView(), owner.getNode());
  }

  public Point3 computeLocation(Dimension2 size, Bounds box, Object parameter) {
    double cx = box.getX() + box.getWidth() / 2, cy = box.getY() + box.getHeight() / 2;
    double dx = 0, dy = 0;
    // Edges count only while the node still belongs to this graph; otherwise the sum stays zero
    // and the label goes below.
    if (graph != null && node != null && node.getGraph() == graph) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Figure other = graph.getNodeRealizer(ec.edge().opposite(node));
        double ox = other.getCenterX() - cx, oy = other.getCenterY() - cy;
        double len = Math.sqrt(ox * ox + oy * oy);
        // A neighbour at the very center has no direction and is skipped, which also avoids
        // dividing by zero.
        if (len > 0) {
          dx += ox / len;
          dy += oy / len;
        }
      }
    }
    double w = size.width(), h = size.height();
    if (dx == 0 && dy == 0) {
      return new Point3(cx - w / 2, box.getY() + box.getHeight() + 4);
    }
    // the label goes on the side of the box facing away from the summed edge directions
    if (Math.abs(dx) > Math.abs(dy)) {
      // E.g. dx 0.8, dy 0.3: edges point mostly right, so the label goes left at x - w - 4,
      // vertically centered.
      return new Point3(dx > 0 ? box.getX() - w - 4 : box.getX() + box.getWidth() + 4, cy - h / 2);
    }
    return new Point3(cx - w / 2, dy > 0 ? box.getY() - h - 4 : box.getY() + box.getHeight() + 4);
  }
}
