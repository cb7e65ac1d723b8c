/*
 * Tests the tree layouters on a small tree. TreeLayouter and TreeLayouter2 must put every child
 * below its parent without overlap. TreeLayouter2's orthogonal routes must be axis-parallel and
 * end on node borders, and wide labels taken into the layout must keep segments axis-parallel.
 * RadialTreeLayouter must push deeper levels farther out, ComponentLayouter must keep edges and
 * their direction whichever way the edges point, and a cycle must be refused with
 * InvalidGraphException. The helpers build the shared tree and check boxes for overlap.
 */
package layout.radial;

import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.layout.LabelLayoutTranslator;
import app.graph.layout.LayoutModel;
import app.graph.layout.NodeLabel;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.InvalidGraphException;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TreeLayoutsTest {
  /** A root with three children, the first of which has two children of its own. */
  private static Graph2 tree(Node2[] n) {
    // Fills the caller's array, which needs at least six slots because the edges use n[0] to n[5].
    Graph2 g = new DefaultLayoutGraph();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      // Widths grow by 4 per node, from 30 for n[0] to 50 for n[5], so the nodes differ in size.
      g.setSize(n[i], 30 + 4 * i, 20);
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[0], n[3]);
    g.createEdge(n[1], n[4]);
    g.createEdge(n[1], n[5]);
    return g;
  }

  private static void assertNoOverlap(Graph2 g) {
    for (Node2 a : g.getNodeArray()) {
      for (Node2 b : g.getNodeArray()) {
        if (a == b) continue;
        // Unlike the other overlap checks, this one has no tolerance; boxes that only touch still
        // count as apart.
        boolean apart = g.getX(a) + g.getWidth(a) <= g.getX(b) || g.getX(b) + g.getWidth(b) <= g.getX(a)
            || g.getY(a) + g.getHeight(a) <= g.getY(b) || g.getY(b) + g.getHeight(b) <= g.getY(a);
        assertTrue(apart, a + " overlaps " + b);
      }
    }
  }

  @Test
  void treeLayoutsPutChildrenBelowTheirParents() {
    // A new tree is built for each layouter, so the second layouter does not start from the first
    // one's result.
    for (AbstractLayouter layouter : new AbstractLayouter[] {new TreeLayouter(), new TreeLayouter2()}) {
      Node2[] n = new Node2[6];
      Graph2 g = tree(n);
      layouter.doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        // A child may touch its parent's bottom edge but not reach above it.
        assertTrue(g.getY(e.source()) + g.getHeight(e.source()) <= g.getY(e.target()),
            layouter.getClass().getSimpleName() + ": " + e);
      }
      assertNoOverlap(g);
    }
  }

  @Test
  void orthogonalRoutesAreAxisParallelAndEndOnTheirNodes() {
    Node2[] n = new Node2[6];
    Graph2 g = tree(n);
    // n[2] becomes 50 high while the other nodes stay 20, so the nodes on one level differ in
    // height under the bottom alignment.
    g.setSize(n[2], 34, 50);
    TreeLayouter2 layouter = new TreeLayouter2();
    layouter.setNodeAlignment(TreeLayouter2.ALIGN_BOTTOM);
    layouter.setEdgeRouting(TreeLayouter2.ROUTING_ORTHOGONAL);
    layouter.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      java.util.List<?> p = g.getPoints(e);
      // The route must start on the source's bottom side and end on the target's top side.
      assertEquals(g.getY(e.source()) + g.getHeight(e.source()), ((Point3) p.get(0)).y, 1e-9);
      assertEquals(g.getY(e.target()), ((Point3) p.get(p.size() - 1)).y, 1e-9, e.toString());
      // Each pair of consecutive points must share x or y.
      for (int i = 1; i < p.size(); i++) {
        Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
        assertTrue(a.x == b.x || a.y == b.y, e + ": " + a + " to " + b);
      }
    }
  }

  /** A label east of its node, wider than the node, taken into the layout: the end segments stay axis-parallel. */
  @Test
  void translatedNodeLabelsKeepEndSegmentsAxisParallel() {
    // The label box is 50 wide, wider than the 40-wide nodes. Its layout model puts the label at
    // the node's right edge (x + width, top y).
    NodeLabel east = new NodeLabel() {
      public NodeBox box() {
        return new NodeBox(0, 0, 50, 14);
      }

      public LayoutModel layoutModel() {
        return (label, node, offset) -> new Point3(node.getX() + node.getWidth(), node.getY());
      }

      public Object offset() {
        return null;
      }

      public void setOffset(Object offset) {
      }
    };
    TreeLayouter2 orthogonal = new TreeLayouter2();
    orthogonal.setEdgeRouting(TreeLayouter2.ROUTING_ORTHOGONAL);
    for (AbstractLayouter layouter : new AbstractLayouter[] {new TreeLayouter(), orthogonal}) {
      // Every node reports the same single east label.
      Graph2 g = new DefaultLayoutGraph() {
        public NodeLabel[] nodeLabels(Node2 v) {
          return new NodeLabel[] {east};
        }
      };
      Node2[] n = new Node2[6];
      for (int i = 0; i < n.length; i++) g.setSize(n[i] = g.createNode(), 40, 30);
      // Same shape as tree(), but every node is 40×30.
      for (int[] e : new int[][] {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}}) g.createEdge(n[e[0]], n[e[1]]);
      LabelLayoutTranslator translator = new LabelLayoutTranslator();
      // The translator is set to translate node labels and is installed and enabled on each
      // layouter before the layout runs.
      translator.setTranslateNodeLabels(true);
      layouter.setLabelLayouter(translator);
      layouter.setLabelLayouterEnabled(true);
      layouter.doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        java.util.List<?> p = g.getPoints(ec.edge());
        for (int i = 1; i < p.size(); i++) {
          Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
          // Compares with a 1e-9 tolerance rather than exact equality.
          assertTrue(Math.abs(a.x - b.x) < 1e-9 || Math.abs(a.y - b.y) < 1e-9,
              layouter.getClass().getSimpleName() + " " + ec.edge() + ": " + a + " to " + b);
        }
      }
    }
  }

  @Test
  void radialTreePutsEachLevelFartherFromTheRoot() {
    Node2[] n = new Node2[6];
    Graph2 g = tree(n);
    new RadialTreeLayouter().doLayout(g);
    double[] r = new double[6];
    for (int i = 0; i < 6; i++) {
      // r[i] is the distance from n[i]'s centre to the root's centre, so r[0] is 0.
      r[i] = Math.hypot(g.getCenterX(n[i]) - g.getCenterX(n[0]), g.getCenterY(n[i]) - g.getCenterY(n[0]));
    }
    for (int i = 1; i <= 3; i++) assertTrue(r[i] > 0);
    // The grandchildren n[4] and n[5] must lie farther from the root than their parent n[1].
    for (int i = 4; i <= 5; i++) assertTrue(r[i] > r[1]);
    assertNoOverlap(g);
  }

  @Test
  void componentLayouterRunsOnTreesWithOneChildRootOrEdgesToTheRoot() {
    // 0 -> 1 -> {2, 3}, then the same tree with every edge pointing to the root.
    for (boolean up : new boolean[] {false, true}) {
      Graph2 g = new DefaultLayoutGraph();
      Node2[] n = new Node2[4];
      for (int i = 0; i < n.length; i++) {
        n[i] = g.createNode();
        g.setSize(n[i], 30, 20);
      }
      int[][] edges = {{0, 1}, {1, 2}, {1, 3}};
      // up reverses each pair: {0, 1} gives 0→1 when up is false and 1→0 when up is true.
      for (int[] e : edges) g.createEdge(n[e[up ? 1 : 0]], n[e[up ? 0 : 1]]);
      new ComponentLayouter(new TreeLayouter()).doLayout(g);
      assertEquals(3, g.edgeCount());
      // Each edge must still run in the direction it was created.
      for (int[] e : edges) assertNotNull(n[e[up ? 1 : 0]].getEdgeTo(n[e[up ? 0 : 1]]));
      assertNoOverlap(g);
    }
  }

  @Test
  void aGraphWithACycleIsRefused() {
    Node2[] n = new Node2[6];
    Graph2 g = tree(n);
    // n[5]→n[0] closes the cycle 0→1→5→0.
    g.createEdge(n[5], n[0]);
    assertThrows(InvalidGraphException.class, () -> new TreeLayouter().doLayout(g));
  }
}
