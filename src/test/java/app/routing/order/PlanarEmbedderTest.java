/*
 * Tests the planar embedder on one graph that can be drawn without crossings and one that cannot.
 * The first graph registers each edge with a context that supplies its opposite edge and gives the
 * two directions opposite sides; it is then embedded and its faces are counted. The second graph
 * is K3,3: it is split at its crossings and then restored.
 */
package app.routing.order;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Dimension2;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import org.junit.jupiter.api.Test;

/** The planar embedder on a small planar graph. */
class PlanarEmbedderTest {
  @Test
  void embeddingSatisfiesEulersFormula() {
    Graph2 g = new Graph2();
    GraphContext context = new GraphContext(g);
    EdgeIntMap sides = new EdgeIntMap(g);
    Node2[] v = new Node2[5];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    // K4 on the first four nodes, and the fifth joined to three of them.
    int[][] pairs = {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}, {0, 4}, {1, 4}, {3, 4}};
    for (int[] p : pairs) {
      Edge2 e = g.createEdge(v[p[0]], v[p[1]]);
      // Registering an edge gives it an opposite edge in the graph, so each pair ends up with two
      // edges, hence edgeCount() / 2 below.
      context.registerEdge(e);
      sides.setSide(e, EdgeIntMap.SIDE_SOURCE);
      sides.setSide(context.oppositeEdge(e), EdgeIntMap.SIDE_SINK);
    }
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setPlanarInfo(context);
    embedder.setEdgeSides(sides);
    embedder.setEdgeFlags(g.createEdgeMap());
    embedder.setSeparableEdges(g.createEdgeMap());
    embedder.setPortEdges(g.createEdgeMap());
    embedder.setEdgeFilter(g.createEdgeMap());
    embedder.setEdgeMarks(g.createEdgeMap());
    embedder.embed();

    int faces = 0;
    for (FaceCursor fc = context.faces(); fc.ok(); fc.next()) {
      faces++;
    }
    // Euler's formula V - E + F = 2, with E the number of undirected edges: 5 - 9 + F = 2, so the
    // embedding must have 6 faces.
    assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + faces);
    assertEquals(pairs.length, g.edgeCount() / 2, "a planar graph needs no crossings");
  }

  @Test
  void crossingsOfANonPlanarGraphAreNodesUntilRestored() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[6];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    EdgeIntMap sides = new EdgeIntMap(g);
    Edge2[] edges = new Edge2[9];
    for (int i = 0; i < 9; i++) {
      // Edge i joins v[i / 3] to v[3 + i % 3], so each of nodes 0, 1, 2 meets each of 3, 4, 5,
      // e.g. i = 7 gives 2 -> 4.
      edges[i] = g.createEdge(v[i / 3], v[3 + i % 3]);
    }
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setEdgeSides(sides);
    embedder.setDummySize(new Dimension2(4, 4));
    embedder.setContext(new GraphContext(g));
    // The split graph gains a node at each crossing, so the node count rises past 6.
    embedder.buildSplitGraph();
    assertTrue(g.nodeCount() > 6, "K3,3 cannot be drawn without a crossing");
    // Restoring removes the added nodes and puts back the same nine edge objects, which
    // contains(e) checks one by one.
    embedder.restoreGraph();
    assertEquals(6, g.nodeCount());
    for (Edge2 e : edges) {
      assertTrue(g.contains(e));
    }
    assertEquals(9, g.edgeCount());
  }
}
