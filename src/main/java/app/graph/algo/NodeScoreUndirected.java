package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;

/**
 * Graph centrality: for each node, one over the largest distance from it to
 * another node (0 when some node cannot be reached or there is no other node).
 */
class NodeScoreUndirected {
  private NodeScoreUndirected() {
  }

  static void propagateScores(Graph2 g, IntNodeMap target, boolean directed) {
    double[] dist = new double[g.nodeCount()];
    for (Node2 v : g.getNodeArray()) {
      PathCounter.bfsDistances(g, v, directed, dist);
      target.setDouble(v, score(dist));
    }
  }

  static void propagateWeightedScores(Graph2 g, IntNodeMap target, BoolDataProvider weight, boolean directed) {
    // Lengths are copied once per edge index and reused for every start node.
    double[] length = new double[g.edgeCount()];
    for (Edge2 e : g.edgeArray()) length[e.index()] = weight.getDouble(e);
    double[] dist = new double[g.nodeCount()];
    for (Node2 v : g.getNodeArray()) {
      PathCounter.dijkstraDistances(g, v, directed, length, dist);
      target.setDouble(v, score(dist));
    }
  }

  private static double score(double[] dist) {
    double max = 0;
    for (double d : dist) max = Math.max(max, d);
    // A largest distance of 0 gives 0 instead of dividing by zero. A farthest node at 4 gives
    // 0.25.
    return max == 0 ? 0 : 1 / max;
  }
}
