package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import java.util.ArrayDeque;

/**
 * Maximum flow by shortest augmenting paths (Edmonds and Karp). Capacities are
 * read as ints; the flow on each edge is stored as an int in the flow map.
 */
class MaxFlowSolver {
  /** The value of a maximum flow from s to t. */
  int solve(Graph2 g, Node2 s, Node2 t, BoolDataProvider capacity, EdgeMap flow) {
    // Flow per edge index, all zero at the start.
    int[] f = new int[g.edgeCount()];
    int total = 0;
    while (true) {
      // breadth-first search for a path with room left, forward or against used edges
      Edge2[] via = new Edge2[g.nodeCount()];
      boolean[] seen = new boolean[g.nodeCount()];
      ArrayDeque<Node2> queue = new ArrayDeque<>();
      queue.add(s);
      seen[s.index()] = true;
      // Breadth-first, so each augmenting path is a shortest one; the search stops once t is
      // reached.
      while (!queue.isEmpty() && !seen[t.index()]) {
        Node2 v = queue.poll();
        for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (!seen[e.target().index()] && capacity.getInt(e) - f[e.index()] > 0) {
            seen[e.target().index()] = true;
            via[e.target().index()] = e;
            queue.add(e.target());
          }
        }
        for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          // A backward step cancels flow on an edge entering v and reaches its source.
          if (!seen[e.source().index()] && f[e.index()] > 0) {
            seen[e.source().index()] = true;
            via[e.source().index()] = e;
            queue.add(e.source());
          }
        }
      }
      // No path with room left means the flow is maximal.
      if (!seen[t.index()]) break;
      int room = Integer.MAX_VALUE;
      for (Node2 v = t; v != s; ) {
        Edge2 e = via[v.index()];
        // Forward edges give capacity minus flow and backward edges give their flow. Capacity 5
        // with flow 2 forward gives 3.
        room = Math.min(room, e.target() == v ? capacity.getInt(e) - f[e.index()] : f[e.index()]);
        v = e.opposite(v);
      }
      for (Node2 v = t; v != s; ) {
        Edge2 e = via[v.index()];
        // Forward edges gain room and backward edges lose it.
        f[e.index()] += e.target() == v ? room : -room;
        v = e.opposite(v);
      }
      total += room;
    }
    for (Edge2 e : g.edgeArray()) flow.setInt(e, f[e.index()]);
    return total;
  }
}
