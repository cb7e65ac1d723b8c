/*
 * Checks GraphComponents, BipartiteChecker, FeedbackArcs, GraphChecks, ConnectivityCheck and
 * GraphDecomposer on small hand-built graphs whose structure is known in advance. Helpers build n
 * fresh nodes, a bowtie, complete graphs, and a set of nodes and edge ends used to check that a
 * planarity test leaves the graph as it found it.
 */
package app.graph.algo;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.util.ArrayFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Components, blocks, bipartiteness, feedback arcs and planarity on small graphs. */
class StructureTest {
  /**
   * Creates n new nodes in g and returns them in creation order, so index i is the i-th node made.
   */
  static Node2[] nodes(Graph2 g, int n) {
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) v[i] = g.createNode();
    return v;
  }

  /** Two triangles sharing node 2, and the lone node 5. */
  static Graph2 bowtie() {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, 6);
    // Node 2 is the cut node between the triangles; the lone node 5 makes a second connected
    // component.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 2}};
    for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
    return g;
  }

  @Test
  void connectedAndBiconnectedComponents() {
    Graph2 g = bowtie();
    // The components are nodes 0 to 4 and node 5 alone.
    assertEquals(2, GraphComponents.componentNodes(g).length);
    assertFalse(GraphComponents.isConnected(g));
    boolean[] shared = new boolean[6];
    int[] labels = new int[6];
    // The labels array has one slot per edge in creation order, and shared one per node: only node
    // 2 belongs to both blocks. Edges 0 (0-1) and 2 (2-0) share the first triangle's label, edge 3
    // (2-3) is in the other.
    assertEquals(2, GraphComponents.partitionEdges(g, ArrayFactory.wrap(labels), ArrayFactory.wrap(shared)));
    assertArrayEquals(new boolean[] {false, false, true, false, false, false}, shared);
    assertEquals(labels[0], labels[2]);
    assertNotEquals(labels[0], labels[3]);
    // Each triangle's three edges make one group.
    EdgeList[] groups = GraphComponents.edgeGroups(g);
    assertEquals(3, groups[0].size());
    assertEquals(3, groups[1].size());
  }

  @Test
  void searchRootJoiningTwoBlocksIsShared() {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, 5);
    // Both triangles meet at node 0, the first node created, which must be marked shared like any
    // node joining two blocks.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 4}, {4, 0}};
    for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
    boolean[] shared = new boolean[5];
    assertEquals(2, GraphComponents.partitionEdges(g, ArrayFactory.wrap(new int[6]), ArrayFactory.wrap(shared)));
    assertArrayEquals(new boolean[] {true, false, false, false, false}, shared);
  }

  @Test
  void stronglyConnectedComponentsFollowEdgeDirection() {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, 4);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    // Nodes 0, 1 and 2 form a directed cycle; node 3 has no edge back, so it is a strong component
    // on its own, two in all.
    g.createEdge(v[2], v[0]);
    g.createEdge(v[2], v[3]);
    IntNodeMap labels = ArrayFactory.wrap(new int[4]);
    assertEquals(2, GraphComponents.labelStrongComponents(g, labels));
    assertEquals(labels.getInt(v[0]), labels.getInt(v[1]));
    assertNotEquals(labels.getInt(v[0]), labels.getInt(v[3]));
  }

  @Test
  void bipartiteOnlyWithoutOddCycles() {
    // The bowtie's triangles are odd cycles; the square is an even cycle, so its colours alternate
    // around it.
    assertFalse(BipartiteChecker.isBipartite(bowtie()));
    Graph2 square = new Graph2();
    Node2[] v = nodes(square, 4);
    for (int i = 0; i < 4; i++) square.createEdge(v[i], v[(i + 1) % 4]);
    IntNodeMap colors = square.createNodeMap();
    assertTrue(BipartiteChecker.isBipartiteWith(square, colors));
    assertNotSame(colors.get(v[0]), colors.get(v[1]));
    assertSame(colors.get(v[0]), colors.get(v[2]));
  }

  @Test
  void feedbackArcsBreakEveryCycle() {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, 4);
    // Two directed cycles, 0-1-2 and 1-2-3, share the edge 1-2.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 1}};
    for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
    assertFalse(GraphChecks.isAcyclic(g));
    EdgeMap marks = g.createEdgeMap();
    FeedbackArcs.markFeedbackArcs(g, marks);
    for (Edge2 e : g.edgeArray()) {
      if (marks.getBool(e)) g.removeEdge(e);
    }
    // At least three of the five edges stay, so at most two are marked, and the rest must have no
    // cycle.
    assertTrue(g.edgeCount() >= 3);
    assertTrue(GraphChecks.isAcyclic(g));
    // The bowtie's only cycles are its triangles, so any cycle found has three edges.
    assertEquals(3, FeedbackArcs.findCycle(bowtie(), true).size());
  }

  @Test
  void planarityTellsK4FromK5() {
    // K4 is planar and K5 is not.
    assertTrue(new ConnectivityCheck().testPlanarity(complete(4)));
    assertFalse(new ConnectivityCheck().testPlanarity(complete(5)));
  }

  @Test
  void planarityIgnoresEdgeDirectionAndKeepsTheGraph() {
    Graph2 k33 = new Graph2();
    Node2[] v = nodes(k33, 6);
    // K3,3 with the edges 0-5, 2-3 and 4-1 turned round
    for (int i = 0; i < 6; i += 2) {
      // For i + j == 5 the ends are swapped, so for i = 0, j = 5 the edge runs from node 5 to node
      // 0.
      for (int j = 1; j < 6; j += 2) k33.createEdge(v[i + j == 5 ? j : i], v[i + j == 5 ? i : j]);
    }
    Graph2 grid = new Graph2();
    Node2[] c = nodes(grid, 9);
    // A 3 by 3 grid: an edge to the right neighbour except in the last column, and downward except
    // in the last row, twelve edges in all, which is planar.
    for (int i = 0; i < 9; i++) {
      if (i % 3 < 2) grid.createEdge(c[i], c[i + 1]);
      if (i < 6) grid.createEdge(c[i], c[i + 3]);
    }
    for (Graph2 g : new Graph2[] {k33, grid}) {
      Set<Object> before = ends(g);
      assertEquals(g == grid, GraphChecks.isPlanar(g));
      // The set taken before the check must still hold, so the nodes, edges and each edge's ends
      // are unchanged.
      assertEquals(before, ends(g));
    }
  }

  /** The nodes and each edge with its source and target. */
  static Set<Object> ends(Graph2 g) {
    // Holds each node and, for each edge, the list of the edge with its source and target, so a
    // reversed or replaced edge changes the set.
    Set<Object> s = new HashSet<>(List.of(g.getNodeArray()));
    for (Edge2 e : g.edgeArray()) s.add(List.of(e, e.source(), e.target()));
    return s;
  }

  @Test
  void rootedTreeHasOneRootAndOneParentForTheRest() {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, 4);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    Edge2 e = g.createEdge(v[1], v[3]);
    // Edges 0→1, 0→2 and 1→3 form a tree rooted at node 0; after reversing 1→3, node 3 also has no
    // parent.
    assertTrue(GraphDecomposer.isRootedTree(g));
    g.reverseEdge(e);
    assertFalse(GraphDecomposer.isRootedTree(g), "node 1 has two parents");
  }

  @Test
  void treeWithMaxDegreeBoundsTheChildren() {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, 4);
    // Node 0 gets three out edges to nodes 1, 2 and 3, which have one in edge each.
    for (int i = 1; i < 4; i++) g.createEdge(v[0], v[i]);
    assertTrue(GraphDecomposer.isTreeWithMaxDegree(g, 3));
    assertFalse(GraphDecomposer.isTreeWithMaxDegree(g, 2), "the root has three children");
  }

  /**
   * Builds the complete graph on n nodes, one edge per pair i < j directed from the lower index,
   * n(n-1)/2 edges in all.
   */
  static Graph2 complete(int n) {
    Graph2 g = new Graph2();
    Node2[] v = nodes(g, n);
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) g.createEdge(v[i], v[j]);
    }
    return g;
  }
}
