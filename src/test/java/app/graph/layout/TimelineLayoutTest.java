package app.graph.layout;

import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import java.awt.geom.Rectangle2D;

import static org.junit.jupiter.api.Assertions.*;

class TimelineLayoutTest {
  @Test
  void wideChainIsCutIntoColumnsThatKeepTheTimeOrder() {
    Graph2 g = new DefaultLayoutGraph();
    Node2[] n = new Node2[12];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setLocation(n[i], i * 100, 0);
      if (i > 0) g.createEdge(n[i - 1], n[i]);
    }
    TimelineLayout layout = new TimelineLayout();
    layout.setAlternate(false);
    layout.doLayout(g);

    Rectangle2D bounds = g.getBounds();
    assertTrue(bounds.getWidth() < 1100, "the drawing was cut into stacked columns");
    assertTrue(bounds.getHeight() > 60);
    for (int i = 1; i < n.length; i++) {
      boolean sameColumn = g.getY(n[i]) == g.getY(n[i - 1]);
      assertTrue(sameColumn ? g.getX(n[i]) > g.getX(n[i - 1]) : g.getY(n[i]) > g.getY(n[i - 1]),
          "node " + i + " follows node " + (i - 1));
    }
  }
}
