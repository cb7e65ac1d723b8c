package layout.kandinsky;

import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.Node2;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Minimum cost flow by successive shortest paths, for the flow networks of the Kandinsky edge
 * router. Each arc may carry at most the bound of its {@link PenaltyCalculator} (arcs of one
 * calculator each get its bound), arcs without one are unbounded, and each unit of flow costs
 * the weight of its arc.
 */
class BendFlowSolver {
  /**
   * Sends up to {@code amount} units from s to t as cheaply as possible and writes the flow of
   * each arc to {@code flow}. The links between the corner arcs are not enforced. Returns the
   * cost of the flow per unit sent.
   */
  double solve(Graph2 g, Node2 s, Node2 t, EdgeMap weights, EdgeMap flow, int amount,
      List penalties, List constraintLinks, EdgeMap prevLinks, EdgeMap nextLinks) {
    Edge2[] arcs = g.edgeArray();
    Node2[] nodes = g.getNodeArray();
    HashMap<Node2, Integer> index = new HashMap<>();
    for (int i = 0; i < nodes.length; i++) {
      index.put(nodes[i], i);
    }
    HashMap<Edge2, Long> bound = new HashMap<>();
    for (Object o : penalties) {
      for (Edge2 e : ((PenaltyCalculator) o).edges) {
        // An arc added to several calculators keeps the bound of the last one.
        bound.put(e, (long) ((PenaltyCalculator) o).bound);
      }
    }
    int m = arcs.length;
    long[] cap = new long[m];
    long[] f = new long[m];
    int[] from = new int[m];
    int[] to = new int[m];
    for (int i = 0; i < m; i++) {
      // A quarter of the long range leaves room for later sums of capacities and flows.
      cap[i] = bound.getOrDefault(arcs[i], Long.MAX_VALUE / 4);
      from[i] = index.get(arcs[i].source());
      to[i] = index.get(arcs[i].target());
    }
    // The residual arcs leaving each node: arc i forward as 2i, backward as 2i + 1.
    int[][] out = new int[nodes.length][];
    // deg first counts the residual arcs at each node, then is reset and reused as the fill
    // position.
    int[] deg = new int[nodes.length];
    for (int i = 0; i < m; i++) {
      deg[from[i]]++;
      deg[to[i]]++;
    }
    for (int v = 0; v < nodes.length; v++) {
      out[v] = new int[deg[v]];
      deg[v] = 0;
    }
    for (int i = 0; i < m; i++) {
      // Arc 3 from u to w appears as 6 in u's list and as 7 in w's.
      out[from[i]][deg[from[i]]++] = 2 * i;
      out[to[i]][deg[to[i]]++] = 2 * i + 1;
    }
    long sent = 0;
    long total = 0;
    int n = nodes.length;
    int src = index.get(s);
    int snk = index.get(t);
    while (sent < amount) {
      // Bellman-Ford on the residual network.
      long[] dist = new long[n];
      int[] via = new int[n];
      boolean[] queued = new boolean[n];
      // Long.MAX_VALUE marks unreached nodes. Only reached nodes are polled, so dist[u] never
      // overflows the sum.
      Arrays.fill(dist, Long.MAX_VALUE);
      Arrays.fill(via, -1);
      dist[src] = 0;
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      queue.add(src);
      while (!queue.isEmpty()) {
        int u = queue.poll();
        queued[u] = false;
        for (int r : out[u]) {
          int i = r / 2;
          boolean forward = r % 2 == 0;
          // Forward residual is the unused capacity; backward residual is the flow that can be
          // cancelled.
          if ((forward ? cap[i] - f[i] : f[i]) <= 0) {
            continue;
          }
          int b = forward ? to[i] : from[i];
          // A backward step refunds the arc's weight, so distances can fall below zero.
          long d = dist[u] + (forward ? 1 : -1) * (long) weights.getInt(arcs[i]);
          if (d < dist[b]) {
            dist[b] = d;
            via[b] = r;
            if (!queued[b]) {
              queued[b] = true;
              queue.add(b);
            }
          }
        }
      }
      // With t unreachable, fewer than amount units may be sent.
      if (dist[snk] == Long.MAX_VALUE) {
        break;
      }
      // The push is limited by the units still wanted and by the smallest residual on the path.
      long push = amount - sent;
      for (int v = snk; v != src; ) {
        int i = via[v] / 2;
        boolean forward = via[v] % 2 == 0;
        push = Math.min(push, forward ? cap[i] - f[i] : f[i]);
        v = forward ? from[i] : to[i];
      }
      for (int v = snk; v != src; ) {
        int i = via[v] / 2;
        boolean forward = via[v] % 2 == 0;
        f[i] += forward ? push : -push;
        v = forward ? from[i] : to[i];
      }
      sent += push;
      // dist[snk] is the cost per unit along this path.
      total += push * dist[snk];
    }
    for (int i = 0; i < m; i++) {
      flow.setInt(arcs[i], (int) f[i]);
    }
    // 2 units at cost 3 and 1 unit at cost 6 give 12 / 3 = 4. Nothing sent gives 0.
    return sent == 0 ? 0 : (double) total / sent;
  }
}
