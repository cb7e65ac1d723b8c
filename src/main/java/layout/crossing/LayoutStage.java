package layout.crossing;

import app.graph.layout.Graph2;

/**
 * Merges the layers of one layering into another.
 */
public interface LayoutStage {
  /**
   * The target is the layering that receives the merged layers.
   */
  void align(Graph2 graph, EdgeClassifier measures, Layering source, Layering target);
}
