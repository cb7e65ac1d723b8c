/*
 * Runs the radial layouter on small graphs with nodes of mixed sizes and checks the geometry of
 * the result. Nodes that belong together must lie on one circle, and no two node boxes may
 * intersect. The centre of the circle is recovered from three laid-out node centres with the
 * circumcentre helper. The box helper turns each node into a rectangle for the overlap checks.
 */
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
      // Starting points are scattered by modular formulas so the input is not already circular,
      // e.g. node 3 starts at (17*3%5*10, 31*3%7*10) = (10, 20).
      g.setLocation(n[i], 17 * i % 5 * 10, 31 * i % 7 * 10);
    }
    // One node is made wider, so the spacing on the circle must allow for node size.
    g.setSize(n[2], 80, 20);
    for (int i = 0; i < n.length; i++) g.createEdge(n[i], n[(i + 1) % n.length]);
    // A chord 0 -> 3 on top of the 7-cycle; the edge count of 8 confirms that the layouter neither
    // adds nor drops edges.
    g.createEdge(n[0], n[3]);

    new RadialLayouter().doLayout(g);

    assertEquals(8, g.edgeCount());
    // Three points on a circle fix its centre, so every other node centre must sit at the same
    // radius within 1e-6.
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
    // Edges 0-1-2-3-4-0 with the chord 0-2 form one block; 4-5 and 5-6 are bridges, each a block
    // of its own.
    int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 0}, {0, 2}, {4, 5}, {5, 6}};
    for (int[] e : edges) g.createEdge(n[e[0]], n[e[1]]);
    RadialLayouter layouter = new RadialLayouter();
    layouter.setStyle(RadialLayouter.STYLE_ISOLATED_BLOCKS);
    layouter.doLayout(g);

    Point3 c = circumcentre(g.getCenter(n[0]), g.getCenter(n[1]), g.getCenter(n[2]));
    // Node 3 belongs to the same 5-cycle block as 0, 1 and 2, so it must lie on the circle through
    // them.
    assertEquals(c.distanceTo(g.getCenter(n[0])), c.distanceTo(g.getCenter(n[3])), 1e-6);
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(box(g, n[i]).intersects(box(g, n[j])), i + " overlaps " + j);
      }
    }
  }

  @Test
  void nodesOfATreeDoNotOverlap() {
    // each tree: the parents of nodes 1, 2, ... and the node sizes (0 is 40×30, 1 is 120×20, 2 is 20×60)
    int[][][] trees = {
        {{0, 0, 0, 1, 1, 2, 2, 3, 5, 5, 8}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 3, 4, 2}, {1, 0, 2, 1, 1, 2, 2, 1}},
        {{0, 0, 0, 3, 2, 0, 1, 6, 8, 6, 8, 3, 6, 1}, {1, 0, 2, 0, 2, 0, 2, 0, 1, 2, 0, 1, 2, 0, 2}}};
    double[][] sizes = {{40, 30}, {120, 20}, {20, 60}};
    // Each tree is laid out in both styles; tree[0][i-1] is the parent of node i and tree[1][i]
    // picks its size, e.g. in the second tree node 3's parent is node 1 and it is 120 by 20.
    for (int[][] tree : trees) {
      for (byte style : new byte[] {RadialLayouter.STYLE_CIRCLE, RadialLayouter.STYLE_ISOLATED_BLOCKS}) {
        Graph2 g = new DefaultLayoutGraph();
        Node2[] n = new Node2[tree[1].length];
        for (int i = 0; i < n.length; i++) {
          n[i] = g.createNode();
          g.setSize(n[i], sizes[tree[1][i]][0], sizes[tree[1][i]][1]);
          if (i > 0) g.createEdge(n[tree[0][i - 1]], n[i]);
        }
        RadialLayouter layouter = new RadialLayouter();
        layouter.setStyle(style);
        layouter.doLayout(g);

        for (int i = 0; i < n.length; i++) {
          for (int j = i + 1; j < n.length; j++) {
            assertFalse(box(g, n[i]).intersects(box(g, n[j])), "style " + style + ": " + i + " overlaps " + j);
          }
        }
      }
    }
  }

  private static Rectangle2D box(Graph2 g, Node2 v) {
    // Uses getX and getY as the rectangle's corner; Rectangle2D.intersects uses strict
    // comparisons, so boxes that only touch do not count as overlapping.
    return new Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
  }

  private static Point3 circumcentre(Point3 a, Point3 b, Point3 c) {
    // d is four times the signed area of triangle abc; it is zero for collinear points, and the
    // division below then gives an infinite or NaN centre.
    double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
    double a2 = a.x * a.x + a.y * a.y, b2 = b.x * b.x + b.y * b.y, c2 = c.x * c.x + c.y * c.y;
    // The circumcentre formula: each point's squared length weights the difference of the other
    // two coordinates, and the sums are divided by d.
    return new Point3((a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d,
        (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d);
  }
}
