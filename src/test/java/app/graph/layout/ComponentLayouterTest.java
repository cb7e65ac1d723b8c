/*
 * Tests two layout stages around a Core: ComponentLayouter must hand the core one connected
 * component at a time and place the components apart, and ChildLayouter must hide self loops from
 * the core and restore them straight at their node's new position.
 */
package app.graph.layout;

import app.graph.model.Node2;
import layout.crossing.CoreLayouter;
import org.junit.jupiter.api.Test;

import java.awt.geom.Rectangle2D;

import static org.junit.jupiter.api.Assertions.*;

class ComponentLayouterTest {
  @Test
  void componentsAreLaidOutOneByOneAndPlacedApart() {
    Graph2 g = new DefaultLayoutGraph();
    Node2[] n = new Node2[7];
    // Seven nodes: components {0, 1, 2}, {3, 4, 5} and the lone node 6.
    for (int i = 0; i < n.length; i++) n[i] = g.createNode();
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[3], n[4]);
    g.createEdge(n[3], n[5]);
    Core hierarchic = new Core() {
      public boolean canLayout(Graph2 graph) {
        return true;
      }

      public void doLayout(Graph2 graph) {
        // Fewer than seven nodes on each call shows the whole graph is never passed at once.
        assertTrue(graph.nodeCount() < 7, "the core sees one component at a time");
        new CoreLayouter().doLayout(graph);
      }
    };
    new ComponentLayouter(hierarchic).doLayout(g);
    // Afterwards every node and edge must be back in the graph.
    assertEquals(7, g.nodeCount());
    assertEquals(4, g.edgeCount());
    Rectangle2D first = box(g, n[0], n[1], n[2]);
    Rectangle2D second = box(g, n[3], n[4], n[5]);
    Rectangle2D lone = box(g, n[6]);
    assertFalse(first.intersects(second));
    assertFalse(first.intersects(lone));
    assertFalse(second.intersects(lone));
    // The path 0→1→2 is expected to run top to bottom in its component.
    assertTrue(g.getY(n[0]) < g.getY(n[1]) && g.getY(n[1]) < g.getY(n[2]));
  }

  /**
   * Unites the nodes' rectangles, taking getX and getY as each rectangle's corner.
   */
  private static Rectangle2D box(Graph2 g, Node2... nodes) {
    Rectangle2D r = null;
    for (Node2 v : nodes) {
      Rectangle2D b = new Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
      if (r == null) r = b; else r.add(b);
    }
    return r;
  }

  @Test
  void childLayouterPutsSelfLoopsBackStraightAtTheirMovedNode() {
    Graph2 g = new DefaultLayoutGraph();
    Node2 v = g.createNode();
    Node2 w = g.createNode();
    g.createEdge(v, w);
    app.graph.model.Edge2 loop = g.createEdge(v, v);
    // Offset ends and two bends make a later straight reset visible.
    g.setSourcePointRelative(loop, new app.geom.Point3(15, 0));
    g.setTargetPointRelative(loop, new app.geom.Point3(0, -15));
    g.getEdgePath(loop).addPoint(40, 0);
    g.getEdgePath(loop).addPoint(40, -40);
    Core core = new Core() {
      public boolean canLayout(Graph2 graph) {
        return true;
      }

      public void doLayout(Graph2 graph) {
        assertEquals(1, graph.edgeCount(), "the core sees no self loop");
        // The core moves v, so the restored loop must end at v's new center.
        graph.setCenter(v, 300, 300);
      }
    };
    new ChildLayouter(core).doLayout(g);

    assertEquals(2, g.edgeCount());
    // No bends and both ends at v's center show the loop was made straight.
    assertEquals(0, g.getEdgePath(loop).size());
    assertEquals(g.getCenter(v), g.getSourcePoint(loop));
    assertEquals(g.getCenter(v), g.getTargetPoint(loop));
  }
}
