package app.graph.algo;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.util.DefaultMap;
import java.util.HashSet;

/**
 * Minimum cut through a maximum flow: after the flow, the nodes still
 * reachable from the source over edges with capacity left form the source side.
 * The capacities come from c; b, the second edge value the callers pass, does
 * not take part in the cut.
 */
class MinCutSolver {
  /** Cuts between s and t; returns the cut capacity and marks the source side in sourceCut. */
  int solve(Graph2 g, Node2 s, Node2 t, BoolDataProvider c, BoolDataProvider b, EdgeMap f, IntNodeMap sourceCut) {
    // The flow must be found first; the reachable set is read from its leftover capacities.
    int value = new MaxFlowSolver().solve(g, s, t, c, f);
    MinCut.markReachable(g, s, c, f, sourceCut);
    return value;
  }

  /**
   * Cuts between all nodes the sources provider gives true for and all nodes the
   * sinks provider gives true for, through a temporary source and sink node.
   */
  int solve(Graph2 g, BoolDataProvider sources, BoolDataProvider sinks, final BoolDataProvider c,
      BoolDataProvider b, EdgeMap f, IntNodeMap sourceCut) {
    Node2[] nodes = g.getNodeArray();
    Node2 s = g.createNode();
    Node2 t = g.createNode();
    // The temporary edges are remembered so only they get the large capacity.
    final HashSet<Edge2> added = new HashSet<>();
    for (Node2 v : nodes) {
      if (sources.getBool(v)) added.add(g.createEdge(s, v));
      if (sinks.getBool(v)) added.add(g.createEdge(v, t));
    }
    BoolDataProvider capacity = new DefaultMap() {
      public int getInt(Object e) {
        // A capacity far above the real edges, so the cut avoids the temporary edges where the
        // real ones allow a smaller cut.
        return added.contains(e) ? Integer.MAX_VALUE / 2 : c.getInt(e);
      }
    };
    int value = solve(g, s, t, capacity, b, f, sourceCut);
    g.removeNode(s);
    g.removeNode(t);
    return value;
  }
}
