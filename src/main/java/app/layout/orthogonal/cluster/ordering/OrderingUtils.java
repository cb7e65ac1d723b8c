package app.layout.orthogonal.cluster.ordering;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import orthogonal.cluster.tree.ClusterTree;

/** Finds edges of a cluster graph that need a dummy. */
public class OrderingUtils {
  private OrderingUtils() {
  }

  /** The self-loops of the graph; the tree holds every node of it. */
  public static EdgeList collectEdges(Graph2 graph, ClusterTree tree) {
    EdgeList loops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // A loop has one node at both ends; each loop is added once, in the graph's edge order.
      if (ec.edge().isLoop()) {
        loops.addLast(ec.edge());
      }
    }
    return loops;
  }
}
