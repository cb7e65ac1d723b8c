/*
 * Runs HierarchicLayoutConfig on a diamond a→{b, c}→d with a shortcut a→d, in both recursive modes
 * and with b drawn either left or right of c. Every edge must point down, b and c must share a
 * layer without overlap, and with the recursive mode disabled the drawn order of b and c must
 * survive. Two smaller tests check the layering-strategy getter and ConstraintLayerer on a plain
 * chain.
 */
package layout.hierarchic.incremental;

import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HierarchicLayoutConfigTest {

  /**
   * In both modes every edge leads down to a layer below its source's, with no overlapping
   * layers; the incremental mode keeps the left-to-right order of the drawing it starts from.
   */
  @Test
  void laysLayersTopDownAndKeepsTheDrawnOrderIncrementally() {
    // Four runs in total: two modes times two starting orders. Each run builds a fresh graph.
    for (byte mode : new byte[] {HierarchicLayoutConfig.RECURSIVE_MODE_ENABLED, HierarchicLayoutConfig.RECURSIVE_MODE_DISABLED}) {
      for (boolean bLeft : new boolean[] {true, false}) {
        Graph2 g = new DefaultLayoutGraph();
        Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        // All nodes are 40 wide and 20 high, which is where the later 20 and 40 come from.
        for (Node2 v : g.getNodeArray()) g.setSize(v, 40, 20);
        g.setLocation(a, 100, 0);
        // bLeft swaps the x of b and c (0 and 200) while both stay at y = 100.
        g.setLocation(b, bLeft ? 0 : 200, 100);
        g.setLocation(c, bLeft ? 200 : 0, 100);
        g.setLocation(d, 100, 200);
        g.createEdge(a, b);
        g.createEdge(a, c);
        g.createEdge(b, d);
        g.createEdge(c, d);
        // a→d skips a level, yet d must still sit below b and c.
        g.createEdge(a, d);
        HierarchicLayoutConfig layouter = new HierarchicLayoutConfig();
        layouter.setRecursiveMode(mode);
        layouter.doLayout(g);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Edge2 e = ec.edge();
          // A strict gap between the source's bottom and the target's top rules out edges inside
          // one layer and edges pointing up.
          assertTrue(g.getY(e.source()) + g.getHeight(e.source()) < g.getY(e.target()), "mode " + mode);
        }
        assertEquals(g.getY(b), g.getY(c));
        // Each level must lie more than one node height (20) below the previous one.
        assertTrue(g.getY(a) + 20 < g.getY(b) && g.getY(b) + 20 < g.getY(d));
        // b and c are at least one node width (40) apart, so they cannot overlap side by side.
        assertTrue(Math.abs(g.getX(b) - g.getX(c)) >= 40);
        // The left-to-right order is checked only with the recursive mode disabled.
        if (mode == HierarchicLayoutConfig.RECURSIVE_MODE_DISABLED) assertEquals(bLeft, g.getX(b) < g.getX(c));
      }
    }
  }

  @Test
  void getLayeringStrategyReturnsTheStrategySet() {
    HierarchicLayoutConfig layouter = new HierarchicLayoutConfig();
    layouter.setLayeringStrategy(HierarchicLayoutConfig.STRATEGY_LONGEST_PATH);
    assertEquals(HierarchicLayoutConfig.STRATEGY_LONGEST_PATH, layouter.getLayeringStrategy());
  }

  /** A graph that no constraint builder prepared is layered along its edges. */
  @Test
  void constraintLayererLayersAGraphWithoutConstraints() {
    Graph2 g = new DefaultLayoutGraph();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    IntNodeMap layers = g.createNodeMap();
    // No constraint edges are given, so the layers in the IntNodeMap can only come from the edges
    // a→b→c.
    new ConstraintLayerer().assignNodeLayer(g, layers, new EdgeList());
    assertTrue(layers.getInt(a) < layers.getInt(b) && layers.getInt(b) < layers.getInt(c));
  }
}
