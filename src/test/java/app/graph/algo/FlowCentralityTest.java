/*
 * Checks MinCut's flow and cut values, the CentralityUtils measures and ModularityPartitioner on
 * small graphs whose answers can be worked by hand.
 */
package app.graph.algo;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.util.ArrayFactory;
import org.junit.jupiter.api.Test;

/** Flow, cut, centrality and modularity partition on small graphs. */
class FlowCentralityTest {
  @Test
  void maxFlowEqualsMinCut() {
    Graph2 g = new Graph2();
    Node2 s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    g.createEdge(s, a);
    g.createEdge(s, b);
    g.createEdge(a, t);
    g.createEdge(b, t);
    g.createEdge(a, b);
    // Capacities follow edge creation order: s-a 3, s-b 2, a-t 2, b-t 3, a-b 1. Sending 2 on
    // s-a-t, 2 on s-b-t and 1 on s-a-b-t fills both edges out of s, so the flow is 3 + 2 = 5 and
    // only s stays on the source side of the cut.
    int[] cap = {3, 2, 2, 3, 1};
    EdgeMap flow = g.createEdgeMap();
    IntNodeMap cut = g.createNodeMap();
    assertEquals(5, MinCut.maxFlowWithCut(g, s, t, ArrayFactory.wrap(cap), flow, cut));
    assertTrue(cut.getBool(s));
    assertFalse(cut.getBool(a));
    assertFalse(cut.getBool(t));
    // The same network through minCutBetween, with fresh output maps, must give the same value.
    assertEquals(5, MinCut.minCutBetween(g, s, t, ArrayFactory.wrap(cap), null, g.createEdgeMap(), g.createNodeMap()));
  }

  @Test
  void minCutDefaultSourceGivesBackItsEdgeMap() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), t = g.createNode();
    g.createEdge(a, t);
    IntNodeMap sinks = g.createNodeMap();
    sinks.set(t, true);
    EdgeMap flow = g.createEdgeMap();
    // Counts the graph's edge maps so the call can be shown to leave none of its own behind.
    int maps = g.edgeMaps().length;
    MinCut.minCutDefaultSource(g, sinks, ArrayFactory.wrap(new int[] {1}), null, flow, g.createNodeMap());
    assertEquals(maps, g.edgeMaps().length);
  }

  @Test
  void centralityOfAPath() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    IntNodeMap between = g.createNodeMap();
    CentralityUtils.nodeBetweenness(g, between, false, null);
    // b lies on the one shortest a-c path; 2.0 matches that pair counted once in each order.
    assertEquals(2.0, between.getDouble(b));
    assertEquals(0.0, between.getDouble(a));
    EdgeMap edgeBetween = g.createEdgeMap();
    CentralityUtils.edgeBetweenness(g, edgeBetween, false, null);
    // The first edge, a-b, lies on the paths for a-b and a-c, counted in both orders: 4.0.
    assertEquals(4.0, edgeBetween.getDouble(g.firstEdge()));
    IntNodeMap closeness = g.createNodeMap();
    CentralityUtils.closenessCentrality(g, closeness, false, null);
    // b reaches a and c at distance 1 each, sum 2, giving 1/2; a's distances are 1 and 2, sum 3,
    // giving 1/3.
    assertEquals(0.5, closeness.getDouble(b), 1e-9);
    assertEquals(1 / 3.0, closeness.getDouble(a), 1e-9);
    IntNodeMap eccentric = g.createNodeMap();
    CentralityUtils.graphCentrality(g, eccentric, false, null);
    // b's farthest node is 1 step away, giving 1/1; c's is 2 steps away, giving 1/2.
    assertEquals(1.0, eccentric.getDouble(b));
    assertEquals(0.5, eccentric.getDouble(c));
  }

  @Test
  void modularitySplitsTwoTrianglesAtTheBridge() {
    Graph2 g = new Graph2();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) v[i] = g.createNode();
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 5}, {5, 3}, {2, 3}};
    for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
    IntNodeMap groups = ArrayFactory.wrap(new int[6]);
    // Two triangles joined by the edge 2-3; the partition must return two groups and leave all
    // seven edges in place.
    assertEquals(2, new ModularityPartitioner().partition(g, groups, null, 1, 5, false, null));
    assertEquals(7, g.edgeCount());
    assertEquals(groups.getInt(v[0]), groups.getInt(v[2]));
    assertEquals(groups.getInt(v[3]), groups.getInt(v[5]));
    assertNotEquals(groups.getInt(v[0]), groups.getInt(v[3]));
  }
}
