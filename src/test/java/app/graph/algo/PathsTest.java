/*
 * Runs PathCounter, PathAlgorithms and PathAlgorithms2 on a four-node graph built fresh for each
 * test instance, and on small graphs built inside single tests; weights go in as an array read by
 * edge index, and distances come back in an array read by node index.
 */
package app.graph.algo;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.graph.util.ArrayFactory;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Shortest, k-shortest and spanning-tree paths on small weighted graphs. */
class PathsTest {
  // a -> b -> d costs 1+1, a -> c -> d costs 1+3, a -> d costs 5
  Graph2 g = new Graph2();
  Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
  Edge2 ab = g.createEdge(a, b), bd = g.createEdge(b, d), ac = g.createEdge(a, c), cd = g.createEdge(c, d),
      ad = g.createEdge(a, d);
  /**
   * Entries follow edge creation order, so ab, bd and ac weigh 1, cd weighs 3 and ad weighs 5.
   */
  double[] w = {1, 1, 1, 3, 5};

  @Test
  void dijkstraBfsAndBidirectionalAgree() {
    double[] dist = new double[4];
    PathCounter.dijkstraDistances(g, a, true, w, dist);
    assertArrayEquals(new double[] {0, 1, 1, 2}, dist);
    // Directed from d nothing is reachable, since d has no out-edges; undirected, every other node
    // is one step from d.
    PathCounter.bfsDistances(g, d, true, dist);
    assertEquals(Double.POSITIVE_INFINITY, dist[a.index()]);
    PathCounter.bfsDistances(g, d, false, dist);
    assertArrayEquals(new double[] {1, 1, 1, 0}, dist);
    EdgeList path = PathCounter.shortestPath(g, a, d, true, w);
    assertEquals(2, path.size());
    // The path list runs backwards, from the edge at the target to the edge at the source.
    assertEquals(bd, path.firstEdge());
    assertEquals(ab, path.lastEdge());
    assertTrue(PathCounter.shortestPath(g, d, a, true, w).isEmpty());
  }

  @Test
  void kShortestPathsComeInLengthOrder() {
    DoublyLinkedList paths = PathCounter.kShortestPaths(g, ArrayFactory.wrap(w), a, d, 5);
    // Only three a-d paths exist, so asking for 5 yields 3, costing 2, 4 and 5.
    assertEquals(3, paths.size());
    double[] lengths = new double[3];
    for (int i = 0; i < 3; i++) {
      for (Object e : (EdgeList) paths.get(i)) lengths[i] += w[((Edge2) e).index()];
    }
    assertArrayEquals(new double[] {2, 4, 5}, lengths);
    BendCursor two = PathCounter.kShortestPathCursor(g, ArrayFactory.wrap(w), a, d, 2);
    int n = 0;
    for (; two.ok(); two.next()) n++;
    assertEquals(2, n);
  }

  @Test
  void findPathAndCriticalPath() {
    EdgeList p = PathAlgorithms2.findPath(g, a, d, false);
    assertEquals(a, p.firstEdge().source());
    assertEquals(d, p.lastEdge().target());
    assertTrue(PathAlgorithms2.findPath(g, d, a, false).isEmpty());
    // The last argument lets the search ignore edge direction, so d reaches a only when it is
    // true.
    assertFalse(PathAlgorithms2.findPath(g, d, a, true).isEmpty());
    // the longest path in the search tree a-b-d, a-c runs c-a-b-d
    assertEquals(3, PathAlgorithms2.criticalPath(g).size());
  }

  @Test
  void spanningTreesHaveMinimalWeight() {
    EdgeList mst = PathAlgorithms.minimumSpanningTree(g, ArrayFactory.wrap(w));
    // The three weight-1 edges ab, bd and ac connect all four nodes, so both trees weigh 3; any
    // spanning forest of this connected graph has 3 edges.
    assertEquals(3, mst.size());
    assertEquals(3.0, PathAlgorithms.totalWeight(mst, ArrayFactory.wrap(w)));
    EdgeList prim = PathAlgorithms.primSpanningTree(g, ArrayFactory.wrap(w));
    assertEquals(3.0, PathAlgorithms.totalWeight(prim, ArrayFactory.wrap(w)));
    assertEquals(3, PathAlgorithms.unweightedSpanningForest(g).size());
  }

  @Test
  void kShortestPathsKeepTheirOrderOverManySidetracks() {
    Graph2 h = new Graph2();
    Node2 x = h.createNode(), y = h.createNode();
    double[] len = {1, 2, 5, 4, 3};
    for (int i = 0; i < len.length; i++) h.createEdge(x, y);
    DoublyLinkedList paths = PathCounter.kShortestPaths(h, ArrayFactory.wrap(len), x, y, 5);
    assertEquals(5, paths.size());
    for (int i = 0; i < 5; i++) {
      // The i-th path is the single parallel edge of length i+1, whatever order the edges were
      // created in.
      assertEquals(i + 1, len[((EdgeList) paths.get(i)).firstEdge().index()]);
    }
  }

  @Test
  void unitPathHoldsOnlyEdgesOfTheGraph() {
    EdgeList p = PathAlgorithms2.longestUnitPath(g);
    assertFalse(p.isEmpty());
    for (Object e : p) assertTrue(g.contains((Edge2) e));
  }

  @Test
  void layeredSearchKeepsEveryArcOnAShortestPathToTheTargets() {
    // m is the shared predecessor of the targets t1 and t2, which are joined by an arc
    Graph2 h = new Graph2();
    Node2 s = h.createNode(), m = h.createNode(), t1 = h.createNode(), t2 = h.createNode();
    Edge2 sm = h.createEdge(s, m), m1 = h.createEdge(m, t1), m2 = h.createEdge(m, t2);
    h.createEdge(t1, t2);
    EdgeList path = new EdgeList();
    // The flags mark t1 and t2 as targets by node index; the arc t1->t2 reaches t2 at depth 3
    // instead of 2, so it lies on no shortest path and is left out.
    PathCounter.layeredSearch(h, s, ArrayFactory.wrap(new boolean[] {false, false, true, true}), true, 5, path,
        new NodeList2());
    assertEquals(Set.of(sm, m1, m2), new HashSet<>(path));
  }
}
