/*
 * Checks that a layout run on the realized graph moves the node figures it shows, and that
 * selecting all covers edges as well as nodes.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.model.Edge2;
import app.graph.model.Node2;
import layout.random.RandomLayout;

import java.awt.Rectangle;
import org.junit.jupiter.api.Test;

class RealizedGraphTest {

  @Test
  void aLayoutRunOnTheGraphMovesTheFiguresItShows() {
    RealizedGraph g = new RealizedGraph();
    Node2 prev = null;
    for (int i = 0; i < 6; i++) {
      // Every node starts far outside the bounds, at (-500, -500), with widths 20 to 25, so the
      // checks pass only if the layout moves each one.
      Node2 v = g.addSizedLabeledNodeAt(-500, -500, 20 + i, 10, "n" + i);
      if (prev != null) {
        g.addEdge(prev, v);
      }
      prev = v;
    }
    RandomLayout layout = new RandomLayout();
    // The rectangle runs from (100, 50) to (400, 250), and every figure must fit inside it.
    layout.setBounds(new Rectangle(100, 50, 300, 200));
    layout.doLayout(g);
    for (Node2 v : g.getNodeArray()) {
      Figure f = g.getNodeRealizer(v);
      assertTrue(f.getX() >= 100 && f.getX() + f.getWidth() <= 400, "x of " + v);
      assertTrue(f.getY() >= 50 && f.getY() + f.getHeight() <= 250, "y of " + v);
      // The height stays 10: the layout moves the figures but leaves their height unchanged.
      assertEquals(10, f.getHeight(), 1e-9);
    }
  }

  @Test
  void selectingAllSelectsAndDeselectsTheEdgesToo() {
    RealizedGraph g = new RealizedGraph();
    Edge2 e = g.addEdge(g.addNodeAt(0, 0), g.addNodeAt(100, 0));
    g.setAllSelected(true);
    assertTrue(g.isEdgeSelected(e));
    g.setAllSelected(false);
    assertFalse(g.isEdgeSelected(e));
  }
}
