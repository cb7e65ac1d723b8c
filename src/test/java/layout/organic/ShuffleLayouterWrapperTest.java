/*
 * Lays out seven 50×40 nodes with ShuffleLayouterWrapper around a StressLayout core. The nodes
 * form a binary tree plus one extra edge. The test then checks that no two node boxes overlap and
 * that the centres of n0 and n6 differ in x.
 */
package layout.organic;

import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ShuffleLayouterWrapperTest {
  /** The stress layout as the core (it leaves overlaps), followed by the overlap removal: an organic layout. */
  @Test
  void stressLayoutWithOverlapRemovalKeepsNodesApart() {
    Graph2 g = new DefaultLayoutGraph();
    Node2[] n = new Node2[7];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 50, 40);
    }
    // Parent (i − 1) / 2 gives n1 and n2 under n0, n3 and n4 under n1, and n5 and n6 under n2; the
    // next edge n5→n6 closes a cycle.
    for (int i = 1; i < n.length; i++) g.createEdge(n[(i - 1) / 2], n[i]);
    g.createEdge(n[5], n[6]);
    ShuffleLayouterWrapper organic = new ShuffleLayouterWrapper();
    organic.setCore(new StressLayout());
    organic.doLayout(g);
    assertNoOverlap(g);
    assertNotEquals(g.getCenterX(n[0]), g.getCenterX(n[6]), 1e-6);
  }

  private static void assertNoOverlap(Graph2 g) {
    Node2[] nodes = g.getNodeArray();
    for (Node2 a : nodes) {
      for (Node2 b : nodes) {
        if (a == b) continue;
        // Two boxes are apart when one lies fully left, right, above or below the other. The 1e-6
        // slack lets boxes that touch or round slightly count as apart.
        boolean apart = g.getX(a) + g.getWidth(a) <= g.getX(b) + 1e-6 || g.getX(b) + g.getWidth(b) <= g.getX(a) + 1e-6
            || g.getY(a) + g.getHeight(a) <= g.getY(b) + 1e-6 || g.getY(b) + g.getHeight(b) <= g.getY(a) + 1e-6;
        assertTrue(apart, a + " overlaps " + b);
      }
    }
  }
}
