package layout.crossing;

import app.graph.layout.Graph2;

/**
 * The first phase of the hierarchic layout: puts the nodes of the graph into the layers of a
 * layering, so that afterwards every edge leads from a layer to the same or a later one.
 */
public interface LayerAssignmentStrategy {
  /**
   * StrategyChain calls this once per component, each time with a new, empty layering.
   */
  void assignLayers(Graph2 graph, Layering layering, EdgeClassifier classifier);
}
