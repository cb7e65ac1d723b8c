/*
 * Tests the hierarchic core layouter on the five-node graph built by diamond, under several
 * layerers, layer orders, orientations and wrappers. assertHierarchic checks that each edge's
 * source ends above its target, that no path climbs, and that no two nodes overlap. Other tests
 * cover a back edge, a self-loop and an isolated node. They also cover the base layouter's
 * orientation, with loops and parallel edges hidden from the core, room kept for a translated node
 * label, and a pass-through layerer that keeps the drawn layers.
 */
package layout.crossing;

import app.geom.Point3;
import app.geom.NodeBox;
import app.graph.layout.AbstractLayouter;
import app.graph.layout.LabelLayoutTranslator;
import app.graph.layout.LayoutModel;
import app.graph.layout.NodeLabel;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import layout.hierarchic.incremental.DfsStrategy;
import layout.hierarchic.incremental.LongestPathLayerer;
import layout.hierarchic.incremental.PassThroughStrategy;
import layout.hierarchic.incremental.RandomStrategy;
import layout.hierarchic.incremental.SequenceStrategy;
import layout.hierarchic.incremental.Layerer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoreLayouterTest {

  /**
   * Fills n with five nodes that grow from 30 by 20 to 70 by 40 and adds seven edges: 0→1→3 and
   * 0→2→3, plus 0→3, 3→4 and 0→4. Node 0 therefore has four outgoing edges, and node 4 is reached
   * both directly and through 3.
   */
  private static Graph2 diamond(Node2[] n) {
    Graph2 g = new DefaultLayoutGraph();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30 + 10 * i, 20 + 5 * i);
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[1], n[3]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[0], n[3]);
    g.createEdge(n[3], n[4]);
    g.createEdge(n[0], n[4]);
    return g;
  }

  /** Every edge leads downwards along its whole path, and no two nodes overlap. */
  private static void assertHierarchic(Graph2 g) {
    // The comparison is strict: each source's bottom must lie above its target's top, so nodes in
    // adjacent layers never touch.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      assertTrue(g.getY(e.source()) + g.getHeight(e.source()) < g.getY(e.target()), "edge " + e + " points down");
      EdgePath path = g.getEdgePath(e);
      // y carries the previous point down the path, so each bend, and at the end the target point,
      // must be at or below it.
      double y = g.getSourcePoint(e).y;
      for (int i = 0; i < path.size(); i++) {
        assertTrue(path.pointAt(i).y >= y);
        y = path.pointAt(i).y;
      }
      assertTrue(g.getTargetPoint(e).y >= y);
    }
    Node2[] nodes = g.getNodeArray();
    for (Node2 a : nodes) {
      for (Node2 b : nodes) {
        if (a == b) continue;
        // Two nodes are apart when they are separated on either axis; touching borders count as
        // apart.
        boolean apartX = g.getX(a) + g.getWidth(a) <= g.getX(b) || g.getX(b) + g.getWidth(b) <= g.getX(a);
        boolean apartY = g.getY(a) + g.getHeight(a) <= g.getY(b) || g.getY(b) + g.getHeight(b) <= g.getY(a);
        assertTrue(apartX || apartY, a + " overlaps " + b);
      }
    }
  }

  @Test
  void layersRunTopDownWithEveryLayerer() {
    Layerer[] layerers = {new LongestPathLayerer(), new DfsStrategy(), new RandomStrategy()};
    // Order modes 0 to 2 of the sequence strategy are each tried on a fresh graph.
    for (byte mode = 0; mode < 3; mode++) {
      SequenceStrategy s = new SequenceStrategy();
      s.setOrderMode(mode);
      Node2[] n = new Node2[5];
      Graph2 g = diamond(n);
      CoreLayouter core = new CoreLayouter();
      // The layerer nests a StrategyChain over a LayerAssigner over the sequence strategy.
      core.setLayerer(new StrategyChain(new LayerAssigner(s)));
      core.doLayout(g);
      assertHierarchic(g);
      assertEquals(7, g.edgeCount());
      assertEquals(5, g.nodeCount());
      java.util.Set<Double> ports = new java.util.HashSet<>();
      // Collects the distinct source x values of node 0's outgoing edges; four distinct values
      // mean none of its four edges share a port.
      for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) ports.add(g.getSourcePoint(ec.edge()).x);
      assertEquals(4, ports.size(), "the edges leave the root at four points");
    }
    // Each listed layerer is then tried alone through a LayerAssigner, with the default order.
    for (Layerer layerer : layerers) {
      Node2[] n = new Node2[5];
      Graph2 g = diamond(n);
      CoreLayouter core = new CoreLayouter();
      core.setLayerer(new LayerAssigner(layerer));
      core.doLayout(g);
      assertHierarchic(g);
    }
  }

  @Test
  void cyclesKeepTheirDirectionAndLoopsAndComponentsAreLaidOut() {
    Node2[] n = new Node2[5];
    Graph2 g = diamond(n);
    // back runs from node 4, the bottom node, to the root against the other edges; loop is a
    // self-loop on node 2, and lone has no edges.
    Edge2 back = g.createEdge(n[4], n[0]);
    Edge2 loop = g.createEdge(n[2], n[2]);
    Node2 lone = g.createNode();
    new CoreLayouter().doLayout(g);
    assertSame(n[4], back.source());
    // back keeps its own source and target even though its source is placed lower, so the edge
    // object is not reversed.
    assertTrue(g.getCenterY(back.source()) > g.getCenterY(back.target()));
    assertSame(n[2], loop.source());
    assertTrue(g.getEdgePath(loop).size() > 0);
    // The isolated node is placed at the top, y = 0.
    assertEquals(0, g.getY(lone));
    // Seven diamond edges plus back and loop make nine; five nodes plus lone make six.
    assertEquals(9, g.edgeCount());
    assertEquals(6, g.nodeCount());
  }

  /**
   * The stages of the layouter base: the orientation turns the layers, self-loops and parallel
   * edges are hidden from the core and routed afterwards.
   */
  @Test
  void orientationTurnsTheLayersAndLoopsAndParallelEdgesAreRoutedAfterwards() {
    // Orientations 1, 2 and 3 are each tried on a fresh graph; the switch below expects 1 to run
    // left to right, 2 bottom to top, and 3 right to left.
    for (byte orientation : new byte[] {1, 2, 3}) {
      Node2[] n = new Node2[5];
      Graph2 g = diamond(n);
      // The self-loop on node 1 and a second 1→3 edge raise the count to nine, yet the core
      // asserts that it sees seven, so both extras are hidden from it.
      Edge2 loop = g.createEdge(n[1], n[1]);
      Edge2 twin = g.createEdge(n[1], n[3]);
      AbstractLayouter layouter = new AbstractLayouter() {
        public boolean canLayoutCore(Graph2 graph) {
          return true;
        }

        public void doLayoutCore(Graph2 graph) {
          assertEquals(7, graph.edgeCount());
          new CoreLayouter().doLayout(graph);
        }
      };
      layouter.setLayoutOrientation(orientation);
      layouter.doLayout(g);
      assertEquals(9, g.edgeCount());
      assertTrue(g.getEdgePath(loop).size() > 0);
      Edge2 original = n[1].getEdgeTo(n[3]) == twin ? null : n[1].getEdgeTo(n[3]);
      // The two parallel edges from node 1 to node 3 must start at different points.
      assertNotEquals(g.getSourcePoint(original), g.getSourcePoint(twin));
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        if (e == loop || e == twin) continue;
        Node2 s = e.source();
        Node2 t = e.target();
        switch (orientation) {
          // Case 1 needs the source wholly left of the target, case 2 the target wholly above the
          // source, and the default the target wholly left of the source.
          case 1: assertTrue(g.getX(s) + g.getWidth(s) < g.getX(t)); break;
          case 2: assertTrue(g.getY(t) + g.getHeight(t) < g.getY(s)); break;
          default: assertTrue(g.getX(t) + g.getWidth(t) < g.getX(s)); break;
        }
      }
    }
  }

  /** With node labels translated, the layers leave room for a label hanging below its node. */
  @Test
  void translatedNodeLabelsGetRoomInTheLayout() {
    // The label is a 20 by 50 box whose model puts it at the node's bottom-left corner, so it
    // hangs below the node.
    NodeLabel below = new NodeLabel() {
      public NodeBox box() {
        return new NodeBox(0, 0, 20, 50);
      }

      public LayoutModel layoutModel() {
        return (label, node, offset) -> new Point3(node.getX(), node.getY() + node.getHeight());
      }

      public Object offset() {
        return null;
      }

      public void setOffset(Object offset) {
      }
    };
    Node2[] n = new Node2[2];
    // Only n[0] has the label; the array is filled after the graph is created, and the method
    // reads it only when called.
    Graph2 g = new DefaultLayoutGraph() {
      public NodeLabel[] nodeLabels(Node2 v) {
        return v == n[0] ? new NodeLabel[] {below} : new NodeLabel[0];
      }
    };
    // No size is set, and the assertion below expects n[0] to keep a height of 30 after the
    // translator is done.
    n[0] = g.createNode();
    n[1] = g.createNode();
    Edge2 e = g.createEdge(n[0], n[1]);
    LabelLayoutTranslator translator = new LabelLayoutTranslator();
    translator.setTranslateNodeLabels(true);
    // The core only forwards to a fresh CoreLayouter, so any room for the label comes from the
    // translator.
    translator.setCore(new app.graph.layout.Core() {
      public boolean canLayout(Graph2 graph) {
        return true;
      }

      public void doLayout(Graph2 graph) {
        new CoreLayouter().doLayout(graph);
      }
    });
    translator.doLayout(g);
    assertEquals(30, g.getHeight(n[0]), 1e-9);
    // The 30-high node plus the 50-high label must both fit above n[1]'s top.
    assertTrue(g.getY(n[0]) + 30 + 50 < g.getY(n[1]), "the label fits between the layers");
    assertEquals(g.getY(n[0]) + 30, g.getSourcePoint(e).y, 1e-9, "the edge starts on its node");
  }

  @Test
  void passThroughKeepsTheDrawnLayers() {
    Graph2 g = new DefaultLayoutGraph();
    Node2 low = g.createNode();
    Node2 high = g.createNode();
    // low is drawn below high, yet the edge runs from low to high, that is, upwards.
    g.setLocation(low, 0, 200);
    g.setLocation(high, 0, 0);
    Edge2 up = g.createEdge(low, high);
    CoreLayouter core = new CoreLayouter();
    core.setLayerer(new LayerAssigner(new PassThroughStrategy()));
    core.doLayout(g);
    // The pass-through layerer keeps high above low, so the edge still points up and keeps its
    // source.
    assertTrue(g.getY(high) < g.getY(low));
    assertSame(low, up.source());
    Point3 s = g.getSourcePoint(up);
    // The edge starts on low's top side, at low's y, since its target lies above.
    assertEquals(g.getY(low), s.y, 1e-9);
  }
}
