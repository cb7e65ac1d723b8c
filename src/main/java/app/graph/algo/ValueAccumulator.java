package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Betweenness of nodes and edges: how many shortest paths between pairs of
 * nodes run through a node or an edge, each pair's paths sharing one unit.
 * Edges are followed along their direction when directed is true, else both ways;
 * with a weight provider, path lengths are the summed edge weights.
 */
class ValueAccumulator {
  private ValueAccumulator() {
  }

  static void accumulateNode(Graph2 g, IntNodeMap values, boolean directed) {
    accumulateNodeMixedWeighted(g, values, null, null, directed);
  }

  static void accumulateNodeWeighted(Graph2 g, IntNodeMap values, BoolDataProvider weight, boolean directed) {
    accumulateNodeMixedWeighted(g, values, null, weight, directed);
  }

  static void accumulateEdge(Graph2 g, EdgeMap values, boolean directed) {
    accumulateNodeMixedWeighted(g, null, values, null, directed);
  }

  static void accumulateEdgeWeighted(Graph2 g, EdgeMap values, BoolDataProvider weight, boolean directed) {
    accumulateNodeMixedWeighted(g, null, values, weight, directed);
  }

  static void accumulateNodeMixed(Graph2 g, IntNodeMap nodeValues, EdgeMap edgeValues, boolean directed) {
    accumulateNodeMixedWeighted(g, nodeValues, edgeValues, null, directed);
  }

  /** Stores the betweenness of every node in nodeValues and of every edge in edgeValues (either may be null). */
  static void accumulateNodeMixedWeighted(Graph2 g, IntNodeMap nodeValues, EdgeMap edgeValues,
      BoolDataProvider weight, boolean directed) {
    double[] nodeSum = new double[g.nodeCount()];
    double[] edgeSum = new double[g.edgeCount()];
    for (Node2 s : g.getNodeArray()) {
      addFrom(g, s, directed, weight, nodeSum, edgeSum);
    }
    if (nodeValues != null) {
      for (Node2 v : g.getNodeArray()) nodeValues.setDouble(v, nodeSum[v.index()]);
    }
    if (edgeValues != null) {
      for (Edge2 e : g.edgeArray()) edgeValues.setDouble(e, edgeSum[e.index()]);
    }
  }

  /** Adds the edge betweenness from paths that start at the given nodes to the scores of the given edges. */
  static void updateScores(Graph2 g, List nodes, List edges, EdgeMap scores, boolean directed) {
    updateScores(g, nodes, edges, scores, directed, null);
  }

  static void updateScores(Graph2 g, List nodes, List edges, EdgeMap scores, boolean directed,
      BoolDataProvider weight) {
    double[] nodeSum = new double[g.nodeCount()];
    double[] edgeSum = new double[g.edgeCount()];
    for (Object s : nodes) {
      addFrom(g, (Node2) s, directed, weight, nodeSum, edgeSum);
    }
    for (Object o : edges) {
      Edge2 e = (Edge2) o;
      // Adds to the scores already present instead of replacing them.
      scores.setDouble(e, scores.getDouble(e) + edgeSum[e.index()]);
    }
  }

  /** One step of Brandes' method: the shares of the shortest paths from s. */
  private static void addFrom(Graph2 g, Node2 s, boolean directed, BoolDataProvider weight,
      double[] nodeSum, double[] edgeSum) {
    int n = g.nodeCount();
    double[] dist = new double[n];
    double[] count = new double[n];
    List<Edge2>[] pred = new List[n];
    // Infinity marks nodes not yet reached.
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    ArrayList<Node2> order = new ArrayList<>();
    boolean[] settled = new boolean[n];
    dist[s.index()] = 0;
    count[s.index()] = 1;
    ArrayList<Node2> open = new ArrayList<>();
    open.add(s);
    while (!open.isEmpty()) {
      // the open node nearest to s; without weights this is the first one added
      int best = 0;
      if (weight != null) {
        for (int i = 1; i < open.size(); i++) {
          if (dist[open.get(i).index()] < dist[open.get(best).index()]) best = i;
        }
      }
      Node2 v = open.remove(best);
      // A node can be put into open again after its distance drops; copies met after it is settled
      // are skipped.
      if (settled[v.index()]) continue;
      settled[v.index()] = true;
      order.add(v);
      // Linear scan for the nearest node: each step costs time proportional to the open list.
      for (Edge2 e : incident(v, directed)) {
        Node2 w = e.opposite(v);
        double d = dist[v.index()] + (weight == null ? 1 : weight.getDouble(e));
        // After an improvement d equals dist, so the next test counts this edge at once, starting
        // from 0.
        if (d < dist[w.index()]) {
          dist[w.index()] = d;
          count[w.index()] = 0;
          pred[w.index()] = new ArrayList<>();
          open.add(w);
        }
        if (d == dist[w.index()] && !settled[w.index()]) {
          count[w.index()] += count[v.index()];
          pred[w.index()].add(e);
        }
      }
    }
    double[] delta = new double[n];
    // Reverse settling order, so each node's delta is complete before it is passed on. The loop
    // stops before index 0, so s gets no share.
    for (int i = order.size() - 1; i > 0; i--) {
      Node2 w = order.get(i);
      for (Edge2 e : pred[w.index()]) {
        Node2 v = e.opposite(w);
        // With 1 path to v, 2 to w and delta[w] 0.5, the edge gets 1 / 2 × 1.5 = 0.75.
        double share = count[v.index()] / count[w.index()] * (1 + delta[w.index()]);
        edgeSum[e.index()] += share;
        delta[v.index()] += share;
      }
      // When directed is false, each pair is counted once from each of its ends.
      nodeSum[w.index()] += delta[w.index()];
    }
  }

  private static List<Edge2> incident(Node2 v, boolean directed) {
    ArrayList<Edge2> l = new ArrayList<>();
    for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) l.add(e);
    // Undirected: in edges are added too, so a self-loop appears twice.
    if (!directed) {
      for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) l.add(e);
    }
    return l;
  }
}
