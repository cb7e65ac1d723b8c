package layout.hierarchic.incremental;

import app.graph.layout.Graph2;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;

/**
 * Assigns each node a layer index from 0 and returns the number of layers. The edges that
 * lead from a later to an earlier layer are added to the given list, to be reversed.
 */
public interface Layerer {
  /**
   * Returns the number of layers, so the indices written run from 0 to that number minus one.
   */
  int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges);
}
