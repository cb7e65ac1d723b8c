package layout.crossing;

import app.graph.layout.Graph2;

/**
 * A step of the hierarchic layout that works on the placed, ordered layers with the context of
 * the layout.
 */
public interface LayoutPhase {
  /**
   * Node swaps within a layer go through the context, as NodeStore.mergeRoutes does.
   */
  void orderLayers(Graph2 graph, Layering layers, EdgeClassifier measures, LayoutContext context);
}
