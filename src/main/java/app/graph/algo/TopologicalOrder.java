package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

/**
 * Orders the nodes of a directed graph so that every edge leads from an earlier node to a later one.
 */
public class TopologicalOrder {
  private TopologicalOrder() {
  }

  /**
   * Stores each node's place in a topological order at its index in pos.
   * Returns false, leaving the nodes on cycles unnumbered, if the graph has a cycle.
   */
  public static boolean compute(Graph2 g, int[] pos) {
    NodeList2 order = zeroInDegree(g);
    int i = 0;
    // Nodes left out of the order keep whatever value pos already held.
    for (Object v : order) pos[((Node2) v).index()] = i++;
    // Only a complete order holds every node.
    return order.size() == g.nodeCount();
  }

  /**
   * The nodes in topological order, found by taking nodes without remaining
   * incoming edges first; nodes on cycles are left out.
   */
  public static NodeList2 zeroInDegree(Graph2 g) {
    int[] in = new int[g.nodeCount()];
    NodeList2 order = new NodeList2();
    for (Node2 v : g.getNodeArray()) {
      in[v.index()] = v.inDegree();
      if (in[v.index()] == 0) order.add(v);
    }
    // The list grows while it is walked, so it works as a queue; nodes added at the tail are
    // handled in the same loop.
    for (ListNode c = order.firstNode(); c != null; c = c.next()) {
      for (Edge2 e = ((Node2) c.value()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
        // A node is added exactly once, when its last incoming edge is used up.
        if (--in[e.target().index()] == 0) order.add(e.target());
      }
    }
    return order;
  }

  /**
   * Numbers the nodes in the order a directed depth-first search finishes them:
   * an edge to an earlier finished node goes down the search, one to a later finished node back up.
   */
  public static void finishOrder(Graph2 g, final int[] d) {
    DepthFirstSearch dfs = new DepthFirstSearch() {
      int count;

      protected void onFinish(Node2 v) {
        // count starts at 0, so the numbers run from 0 to nodeCount - 1.
        d[v.index()] = count++;
      }
    };
    // Along edge direction only; run(g) starts from every node not yet reached, so every node is
    // numbered.
    dfs.setUndirected(false);
    dfs.run(g);
  }
}
