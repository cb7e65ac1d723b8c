package app.view;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.awt.geom.Rectangle2D;

/**
 * What lies at a point of a graph: the topmost node, edge, bend and labels there. The mask says
 * what is looked for (1 bends and the end ports of selected edges, 2 edges, 4 nodes, 8 labels);
 * with firstOnly the search stops at the first kind found in that order.
 */
public class HitResult {
  public static final int BENDS = 1, EDGES = 2, NODES = 4, LABELS = 8, ALL = 15;

  private Node2 hitNode;
  private Edge2 hitEdge;
  private Bend hitBend;
  private TextShape hitLabel;
  private NodeLabel hitNodeLabel;
  private PointProvider hitPort;
  private Figure hitPortFigure;

  public HitResult(RealizedGraph graph, double x, double y) {
    this(graph, x, y, ALL, false);
  }

  public HitResult(RealizedGraph graph, double x, double y, int mask, boolean firstOnly) {
    // The tolerance: a 6 by 6 square centered on the point, 3 world units each way.
    Rectangle2D.Double near = new Rectangle2D.Double(x - 3, y - 3, 6, 6);
    if ((mask & BENDS) != 0) {
      // The first bend found wins; the loop stops once one is hit.
      for (BendCursor bc = graph.getBendCursor(); bc.ok() && hitBend == null; bc.next()) {
        if (bc.bend().intersects(near.x, near.y, near.width, near.height)) {
          hitBend = bc.bend();
        }
      }
      // Only selected edges offer their end ports; source is tried before target, and the first
      // port found wins.
      for (EdgeCursor ec = graph.edges(); ec.ok() && hitPort == null; ec.next()) {
        ShapeBase s = graph.getEdgeRealizer(ec.edge());
        if (s.isSelected()) {
          port(s.getSourceProvider(), s.getSourceFigure(), x, y);
          port(s.getTargetProvider(), s.getTargetFigure(), x, y);
        }
      }
      if (firstOnly && (hitBend != null || hitPort != null)) {
        return;
      }
    }
    if ((mask & NODES) != 0) {
      // the node painted last lies on top
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (graph.getNodeRealizer(nc.node()).containsPoint(x, y)) {
          hitNode = nc.node();
        }
      }
      if (firstOnly && hitNode != null) {
        return;
      }
    }
    // Edges are searched only when no node was hit, so a node covers the edges under it.
    if ((mask & EDGES) != 0 && hitNode == null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (graph.getEdgeRealizer(ec.edge()).intersects(near, false)) {
          // No break: the last edge found, the one painted on top, wins.
          hitEdge = ec.edge();
        }
      }
      if (firstOnly && hitEdge != null) {
        return;
      }
    }
    if ((mask & LABELS) != 0) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        ShapeBase s = graph.getEdgeRealizer(ec.edge());
        // Only visible labels count, and the last match wins; an edge label and a node label can
        // both be set.
        for (int i = 0; i < s.labelCount(); i++) {
          if (s.getLabel(i).isVisible() && s.getLabel(i).contains(x, y)) {
            hitLabel = s.getLabel(i);
          }
        }
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Figure f = graph.getNodeRealizer(nc.node());
        for (int i = 0; i < f.getLabelCount(); i++) {
          if (f.getLabelAt(i).isVisible() && f.getLabelAt(i).contains(x, y)) {
            hitNodeLabel = f.getLabelAt(i);
          }
        }
      }
    }
  }

  private void port(PointProvider p, Figure f, double x, double y) {
    // A port is hit within 3 units of its anchor in x and in y, the same square as the bend
    // tolerance.
    if (hitPort == null && Math.abs(p.getAnchorX(f) - x) <= 3 && Math.abs(p.getAnchorY(f) - y) <= 3) {
      hitPort = p;
      hitPortFigure = f;
    }
  }

  public Node2 getHitNode() {
    return hitNode;
  }

  public Edge2 getHitEdge() {
    return hitEdge;
  }

  public Bend getHitBend() {
    return hitBend;
  }

  /** The edge label hit, or null. */
  public TextShape getHitLabel() {
    return hitLabel;
  }

  /** The node label hit, or null. */
  public NodeLabel getHitNodeLabel() {
    return hitNodeLabel;
  }

  /** The end port of a selected edge hit, or null. */
  public PointProvider getHitPort() {
    return hitPort;
  }

  /** The figure the hit port belongs to. */
  public Figure getHitPortFigure() {
    return hitPortFigure;
  }
}
