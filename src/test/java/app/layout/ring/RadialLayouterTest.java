package app.layout.ring;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import java.awt.geom.Rectangle2D;

import static org.junit.jupiter.api.Assertions.*;

class RadialLayouterTest {
  @Test
  void nodesOfACycleGoOnOneCircleWithoutOverlaps() {
    Graph2 g = new DefaultLayoutGraph();
    Node2[] n = new Node2[7];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setLocation(n[i], 17 * i % 5 * 10, 31 * i % 7 * 10);
    }
    g.setSize(n[2], 80, 20);
    for (int i = 0; i < n.length; i++) g.createEdge(n[i], n[(i + 1) % n.length]);
    g.createEdge(n[0], n[3]);

    new RadialLayouter().doLayout(g);

    assertEquals(8, g.edgeCount());
    Point3 c = circumcentre(g.getCenter(n[0]), g.getCenter(n[2]), g.getCenter(n[4]));
    double r = c.distanceTo(g.getCenter(n[0]));
    assertTrue(r > 0);
    for (Node2 v : n) assertEquals(r, c.distanceTo(g.getCenter(v)), 1e-6);
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(box(g, n[i]).intersects(box(g, n[j])), i + " overlaps " + j);
      }
    }
  }

  @Test
  void isolatedBlocksGoOnTheirOwnCirclesApart() {
    Graph2 g = new DefaultLayoutGraph();
    Node2[] n = new Node2[7];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 40, 30);
    }
    int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 0}, {0, 2}, {4, 5}, {5, 6}};
    for (int[] e : edges) g.createEdge(n[e[0]], n[e[1]]);
    RadialLayouter layouter = new RadialLayouter();
    layouter.setStyle(RadialLayouter.STYLE_ROOT_ONE);
    layouter.doLayout(g);

    Point3 c = circumcentre(g.getCenter(n[0]), g.getCenter(n[1]), g.getCenter(n[2]));
    assertEquals(c.distanceTo(g.getCenter(n[0])), c.distanceTo(g.getCenter(n[3])), 1e-6);
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(box(g, n[i]).intersects(box(g, n[j])), i + " overlaps " + j);
      }
    }
  }

  @Test
  void nodesOfATreeDoNotOverlap() {
    Graph2 g = new DefaultLayoutGraph();
    Node2[] n = new Node2[12];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 40, 30);
    }
    int[][] edges = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}, {2, 6}, {2, 7}, {3, 8}, {5, 9}, {5, 10}, {8, 11}};
    for (int[] e : edges) g.createEdge(n[e[0]], n[e[1]]);

    new RadialLayouter().doLayout(g);

    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(box(g, n[i]).intersects(box(g, n[j])), i + " overlaps " + j);
      }
    }
  }

  private static Rectangle2D box(Graph2 g, Node2 v) {
    return new Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
  }

  private static Point3 circumcentre(Point3 a, Point3 b, Point3 c) {
    double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
    double a2 = a.x * a.x + a.y * a.y, b2 = b.x * b.x + b.y * b.y, c2 = c.x * c.x + c.y * c.y;
    return new Point3((a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d,
        (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d);
  }
}
