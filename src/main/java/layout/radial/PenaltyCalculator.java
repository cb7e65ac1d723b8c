package layout.radial;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;

import java.util.Comparator;

/**
 * Orders the outgoing edges of a tree node by the current horizontal centres of their targets,
 * so that the children keep their order from left to right.
 */
class PenaltyCalculator implements Comparator {
  public int compare(Object a, Object b) {
    Edge2 e = (Edge2) a;
    Edge2 f = (Edge2) b;
    Graph2 graph = (Graph2) e.getGraph();
    // Equal centres compare as 0, so a stable sort keeps such edges in their current order.
    return Double.compare(graph.getCenterX(e.target()), graph.getCenterX(f.target()));
  }
}
