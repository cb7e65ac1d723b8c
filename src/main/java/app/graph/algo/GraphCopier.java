package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.util.ArrayFactory;

/**
 * Copies the biconnected components of a graph onto its nodes.
 */
public class GraphCopier {
  private GraphCopier() {
  }

  /**
   * Sets each node in the map to the number of a biconnected component holding it; a node in
   * several components takes the first one met in edge order, a node without edges keeps none.
   */
  public static void copyInto(Graph2 graph, IntNodeMap ids) {
    // One component number per edge index.
    EdgeMap labels = ArrayFactory.wrap(new int[graph.edgeCount()]);
    GraphComponents.partitionEdges(graph, labels, ArrayFactory.wrap(new boolean[graph.nodeCount()]));
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      Integer id = labels.getInt(e);
      // The null check keeps the first number met. Nodes without edges are never set.
      if (ids.get(e.source()) == null) ids.set(e.source(), id);
      if (ids.get(e.target()) == null) ids.set(e.target(), id);
    }
  }
}
