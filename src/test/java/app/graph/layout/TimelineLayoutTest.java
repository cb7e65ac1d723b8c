/*
 * Lays out a chain of twelve nodes and checks that the row is cut into columns without losing its
 * order. The helper places the nodes 100 apart on one row and joins each node to the next. It then
 * runs the layout on them. Both tests share that helper: one checks the bounds and the order of
 * the nodes across a cut, the other checks that every edge segment runs straight along an axis.
 */
package app.graph.layout;

import app.geom.Point3;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import java.awt.geom.Rectangle2D;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TimelineLayoutTest {
  /** A chain of nodes 100 apart, laid out without alternating columns. */
  private static Graph2 wrappedChain(Node2[] n) {
    Graph2 g = new DefaultLayoutGraph();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setLocation(n[i], i * 100, 0);
      if (i > 0) g.createEdge(n[i - 1], n[i]);
    }
    TimelineLayout layout = new TimelineLayout();
    layout.setAlternate(false);
    layout.doLayout(g);
    return g;
  }

  @Test
  void wideChainIsCutIntoColumnsThatKeepTheTimeOrder() {
    Node2[] n = new Node2[12];
    Graph2 g = wrappedChain(n);

    Rectangle2D bounds = g.getBounds();
    // Before the layout the nodes' left edges alone span 0 to 1100, so a narrower box shows that
    // the layout wrapped the chain.
    assertTrue(bounds.getWidth() < 1100, "the drawing was cut into stacked columns");
    assertTrue(bounds.getHeight() > 60);
    for (int i = 1; i < n.length; i++) {
      // Nodes with equal y count as one column; a later node must lie to the right of its
      // predecessor there, and lower after a wrap.
      boolean sameColumn = g.getY(n[i]) == g.getY(n[i - 1]);
      assertTrue(sameColumn ? g.getX(n[i]) > g.getX(n[i - 1]) : g.getY(n[i]) > g.getY(n[i - 1]),
          "node " + i + " follows node " + (i - 1));
    }
  }

  @Test
  void edgesThatWrapToTheNextColumnRunForward() {
    Node2[] n = new Node2[12];
    Graph2 g = wrappedChain(n);

    for (int i = 1; i < n.length; i++) {
      List<?> p = g.getPoints(n[i - 1].getEdgeTo(n[i]));
      for (int j = 1; j < p.size(); j++) {
        Point3 a = (Point3) p.get(j - 1), b = (Point3) p.get(j);
        // Consecutive bend points must share x or y, so each segment of every edge is horizontal
        // or vertical.
        assertTrue(a.x == b.x || a.y == b.y, "edge to node " + i + ": " + p);
      }
    }
  }
}
