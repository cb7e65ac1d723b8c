package graph.routing;

import app.geom.Point3;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.NodeLayout;

/**
 * A layouter that moves the bend at each edge end
 * so that it is inside the bounding box of the incident node.
 */
public class EdgeEndBendFixer extends AbstractLayouter2 {

  // ------------------------------------------ CHECKS

  /**
   *  Return <code>true</code> if there is no core layouter or
   *  the core layouter can route <code>graph</code>.
   */
  public boolean canLayout(Graph2 graph) {
    Core coreRouter = getCore();
    return (coreRouter == null) || coreRouter.canLayout(graph);
  }

  // ------------------------------------------ ROUTING

  public void doLayout(Graph2 graph) {
    Core coreRouter = getCore();
    if (coreRouter != null) {
      coreRouter.doLayout(graph);
    }
    // Each edge is visited once from each end, and each visit checks only the bend at that end; a
    // self-loop has both ends checked in one visit.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        DoublyLinkedList bends = graph.getBends(e);
        if (e.source() == n && bends.size() > 0) {
          // check the first bend
          ListNode node = bends.nodeAt(0);
          Point3 bend = (Point3) node.value();
          NodeLayout nl = graph.getNodeLayout(n);
          // Bounds are inclusive, with getX/getY as the top-left corner.
          if ((bend.getY() >= nl.getY()) && (bend.getY() <= nl.getY() + nl.getHeight())
             && (bend.getX() >= nl.getX()) && (bend.getX() <= nl.getX() + nl.getWidth())) {
            // ok, bend is inside bounds
          } else {
            // bend is outside bounds, fix it:
            clampBendToBounds(nl, node);
          }
        }
        if (e.target() == n && bends.size() > 0) {
          // check the last bend
          ListNode node = bends.nodeAt(bends.size() -1);
          Point3 bend = (Point3) node.value();
          NodeLayout nl = graph.getNodeLayout(n);
          if ((bend.getY() >= nl.getY()) && (bend.getY() <= nl.getY() + nl.getHeight())
             && (bend.getX() >= nl.getX()) && (bend.getX() <= nl.getX() + nl.getWidth())) {
            // ok, bend is inside bounds
          } else {
            // bend is outside bounds, fix it:
            clampBendToBounds(nl, node);
          }
        }
        // update the edge's bends
        graph.setBends(e,bends);
      }
    }
  }

  /**
   * Moves the bend to the nearest point of the box, one axis at a time; e.g. box at (10,10) sized
   * 20x20 moves bend (5,40) to (10,30).
   */
  private void clampBendToBounds(NodeLayout nl, ListNode node) {
    Point3 bend = (Point3) node.value();
    if (bend.getY() < nl.getY()) {
      bend = new Point3(bend.x, nl.getY());
      node.setValue(bend);
    }
    if (bend.getX() < nl.getX()) {
      bend = new Point3(nl.getX(), bend.y);
      node.setValue(bend);
    }
    if (bend.getY() > nl.getY() + nl.getHeight()) {
      bend = new Point3(bend.x, nl.getY() + nl.getHeight());
      node.setValue(bend);
    }
    if (bend.getX() > nl.getX() + nl.getWidth()) {
      node.setValue(new Point3(nl.getX() + nl.getWidth(), bend.y));
    }
  }
}
