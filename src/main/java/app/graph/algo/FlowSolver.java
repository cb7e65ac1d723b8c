package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Network simplex for difference constraints: gives each node an integer value such that
 * value(target) - value(source) is at least the minimum length of every edge, and the sum over
 * the edges of weight times that difference is as small as possible. The dual of a minimum cost
 * flow problem.
 */
public final class FlowSolver {
  private FlowSolver() {
  }

  /**
   * Solves the problem for an acyclic graph; the smallest value in each connected component is 0.
   *
   * @param values    receives the value of each node
   * @param minLength the least difference along each edge
   * @param weight    the cost of each unit of difference along each edge, not negative
   */
  public static void solve(Graph2 g, IntNodeMap values, EdgeMap minLength, EdgeMap weight) {
    Node2[] nodes = g.getNodeArray();
    Edge2[] edges = g.edgeArray();
    int n = nodes.length;
    int m = edges.length;
    // Edges are numbered by their position in edgeArray. Node indices must equal positions in
    // getNodeArray, because values are written back through nodes[v].
    int[] src = new int[m];
    int[] tgt = new int[m];
    int[] len = new int[m];
    int[] w = new int[m];
    int[][] incident = new int[n][];
    int[] degree = new int[n];
    for (int e = 0; e < m; e++) {
      src[e] = edges[e].source().index();
      tgt[e] = edges[e].target().index();
      len[e] = minLength.getInt(edges[e]);
      w[e] = weight.getInt(edges[e]);
      // Each edge counts at both ends; a self-loop counts twice at its one node.
      degree[src[e]]++;
      degree[tgt[e]]++;
    }
    for (int v = 0; v < n; v++) incident[v] = new int[degree[v]];
    // The counts are reset and reused as fill cursors, so each incident row ends exactly full.
    Arrays.fill(degree, 0);
    for (int e = 0; e < m; e++) {
      incident[src[e]][degree[src[e]]++] = e;
      incident[tgt[e]][degree[tgt[e]]++] = e;
    }
    // Feasible start values for the whole graph. The components are then improved one by one.
    int[] rank = initialRanks(n, m, src, tgt, len, incident);
    boolean[] tree = new boolean[m];
    int[] component = new int[n];
    Arrays.fill(component, -1);
    // component[start] takes start itself as its mark, so each component is solved once.
    for (int start = 0; start < n; start++) {
      if (component[start] >= 0) continue;
      int[] members = collect(start, start, component, incident, src, tgt);
      feasibleTree(members, rank, tree, src, tgt, len, incident);
      improve(members, rank, tree, src, tgt, len, w, incident, m);
      // Shift so the component's least value is 0; values 3, 5, 4 become 0, 2, 1.
      int min = Integer.MAX_VALUE;
      for (int v : members) min = Math.min(min, rank[v]);
      for (int v : members) rank[v] -= min;
    }
    for (int v = 0; v < n; v++) values.setInt(nodes[v], rank[v]);
  }

  /** The lowest values that meet all constraints, found in topological order. */
  private static int[] initialRanks(int n, int m, int[] src, int[] tgt, int[] len, int[][] incident) {
    int[] rank = new int[n];
    int[] pending = new int[n];
    for (int e = 0; e < m; e++) pending[tgt[e]]++;
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    for (int v = 0; v < n; v++) if (pending[v] == 0) queue.add(v);
    int done = 0;
    while (!queue.isEmpty()) {
      int v = queue.poll();
      done++;
      for (int e : incident[v]) {
        if (src[e] != v) continue;
        // Longest path by minimum length from any node without incoming edges. A source at 1 and
        // an edge of length 2 put its target at 3 or more.
        rank[tgt[e]] = Math.max(rank[tgt[e]], rank[v] + len[e]);
        if (--pending[tgt[e]] == 0) queue.add(tgt[e]);
      }
    }
    // Nodes on a cycle never drop to zero pending edges and so are never polled.
    if (done < n) throw new IllegalArgumentException("graph has a cycle");
    return rank;
  }

  /** The nodes connected to start, marked with the given component number. */
  private static int[] collect(int start, int mark, int[] component, int[][] incident, int[] src, int[] tgt) {
    int[] list = new int[component.length];
    int size = 0;
    list[size++] = start;
    component[start] = mark;
    for (int i = 0; i < size; i++) {
      for (int e : incident[list[i]]) {
        int o = src[e] == list[i] ? tgt[e] : src[e];
        if (component[o] < 0) {
          component[o] = mark;
          list[size++] = o;
        }
      }
    }
    // Trims the list, which was sized for every node, to the component's nodes.
    return Arrays.copyOf(list, size);
  }

  private static int slack(int e, int[] rank, int[] src, int[] tgt, int[] len) {
    // 0 means the edge is tight; a negative value would break its constraint.
    return rank[tgt[e]] - rank[src[e]] - len[e];
  }

  /** Grows a spanning tree of tight edges, shifting the tree where no tight edge leads on. */
  private static void feasibleTree(int[] members, int[] rank, boolean[] tree, int[] src, int[] tgt, int[] len,
      int[][] incident) {
    boolean[] inTree = new boolean[rank.length];
    int[] order = new int[members.length];
    int count = 0;
    order[count++] = members[0];
    inTree[members[0]] = true;
    // Each pass grows the tree over tight edges from all nodes in it, then shifts the tree until
    // one more edge is tight.
    while (true) {
      for (int i = 0; i < count; i++) {
        for (int e : incident[order[i]]) {
          int o = src[e] == order[i] ? tgt[e] : src[e];
          if (!inTree[o] && slack(e, rank, src, tgt, len) == 0) {
            inTree[o] = true;
            tree[e] = true;
            order[count++] = o;
          }
        }
      }
      if (count == members.length) return;
      // A crossing edge always exists because members form one connected component.
      int best = -1;
      int bestSlack = Integer.MAX_VALUE;
      for (int i = 0; i < count; i++) {
        for (int e : incident[order[i]]) {
          if (inTree[src[e]] != inTree[tgt[e]] && slack(e, rank, src, tgt, len) < bestSlack) {
            best = e;
            bestSlack = slack(e, rank, src, tgt, len);
          }
        }
      }
      // The whole tree moves together, so its tree edges stay tight. The least slack is chosen so
      // no crossing edge goes negative.
      int delta = inTree[src[best]] ? bestSlack : -bestSlack;
      for (int i = 0; i < count; i++) rank[order[i]] += delta;
    }
  }

  /** Exchanges tree edges with negative cut values until none is left. */
  private static void improve(int[] members, int[] rank, boolean[] tree, int[] src, int[] tgt, int[] len, int[] w,
      int[][] incident, int m) {
    boolean[] tail = new boolean[rank.length];
    // Caps the number of exchanges at 10 × (m + 1) × (members + 1). It is counted in long so the
    // product cannot overflow.
    for (long round = 0; round < 10L * (m + 1) * (members.length + 1); round++) {
      int leave = -1;
      for (int v : members) {
        for (int e : incident[v]) {
          // Each tree edge is visited once, from its source.
          if (src[e] != v || !tree[e]) continue;
          side(e, members, tail, tree, src, tgt, incident);
          // Cut value: weight from the tail side to the head side minus weight back. Raising the
          // head side by d changes the total cost by d × cut.
          int cut = 0;
          for (int u : members) {
            for (int f : incident[u]) {
              if (src[f] != u) continue;
              if (tail[src[f]] && !tail[tgt[f]]) cut += w[f];
              else if (!tail[src[f]] && tail[tgt[f]]) cut -= w[f];
            }
          }
          if (cut < 0) {
            leave = e;
            break;
          }
        }
        if (leave >= 0) break;
      }
      if (leave < 0) return;
      side(leave, members, tail, tree, src, tgt, incident);
      int enter = -1;
      int bestSlack = Integer.MAX_VALUE;
      for (int u : members) {
        for (int f : incident[u]) {
          // Only non-tree edges from the head side into the tail side. Raising the head side
          // shortens their slack.
          if (src[f] == u && !tree[f] && !tail[src[f]] && tail[tgt[f]] && slack(f, rank, src, tgt, len) < bestSlack) {
            enter = f;
            bestSlack = slack(f, rank, src, tgt, len);
          }
        }
      }
      if (enter < 0) return;
      // Raising the head side by the least slack makes enter tight and leaves no edge below its
      // minimum. leave gains slack and drops out of the tree.
      for (int u : members) if (!tail[u]) rank[u] += bestSlack;
      tree[leave] = false;
      tree[enter] = true;
    }
  }

  /** Marks in tail the nodes on the source side of tree edge e once e is taken out of the tree. */
  private static void side(int e, int[] members, boolean[] tail, boolean[] tree, int[] src, int[] tgt,
      int[][] incident) {
    // Only members are cleared; other components' flags are never read here.
    for (int v : members) tail[v] = false;
    ArrayDeque<Integer> stack = new ArrayDeque<>();
    stack.push(src[e]);
    tail[src[e]] = true;
    while (!stack.isEmpty()) {
      int v = stack.pop();
      for (int f : incident[v]) {
        // Skipping e splits the tree, so the tail side holds only the nodes on src[e]'s side.
        if (!tree[f] || f == e) continue;
        int o = src[f] == v ? tgt[f] : src[f];
        if (!tail[o]) {
          tail[o] = true;
          stack.push(o);
        }
      }
    }
  }
}
