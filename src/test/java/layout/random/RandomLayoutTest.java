/*
 * Places a 20-node chain with RandomLayout inside a fixed rectangle using seed 7. Every node box
 * must lie fully inside the rectangle, and a second run with the same seed must give the same x
 * for every node.
 */
package layout.random;

import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;

import static org.junit.jupiter.api.Assertions.*;

class RandomLayoutTest {
  @Test
  void everyNodeLiesInsideTheBoundsAndTheSeedRepeatsTheLayout() {
    Graph2 g = new DefaultLayoutGraph();
    for (int i = 0; i < 20; i++) {
      Node2 v = g.createNode();
      // Widths run from 10 to 67 and heights from 40 down to 21, so every node fits inside the
      // 300×200 bounds.
      g.setSize(v, 10 + 3 * i, 40 - i);
      if (i > 0) g.createEdge(g.getNodeArray()[i - 1], v);
    }
    RandomLayout layout = new RandomLayout();
    layout.setBounds(new Rectangle(100, 50, 300, 200));
    layout.setSeed(7);
    layout.doLayout(g);
    double[] first = new double[20];
    for (int i = 0; i < 20; i++) {
      Node2 v = g.getNodeArray()[i];
      // Rectangle(100, 50, 300, 200) spans x from 100 to 400 and y from 50 to 250.
      assertTrue(g.getX(v) >= 100 && g.getX(v) + g.getWidth(v) <= 400, "x of " + v);
      assertTrue(g.getY(v) >= 50 && g.getY(v) + g.getHeight(v) <= 250, "y of " + v);
      first[i] = g.getX(v);
    }
    // The same object with the same seed runs again, and the x values must match exactly.
    layout.doLayout(g);
    for (int i = 0; i < 20; i++) assertEquals(first[i], g.getX(g.getNodeArray()[i]));
  }
}
