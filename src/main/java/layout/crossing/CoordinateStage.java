package layout.crossing;

import app.graph.layout.Graph2;

/**
 * The second phase of the hierarchic layout: orders the nodes within each layer.
 */
public interface CoordinateStage {
  /**
   * CoreLayouter calls this after long edges are split and same-layer edges are taken out, so
   * every edge joins neighbouring layers.
   */
  void sequence(Graph2 graph, Layering layering, EdgeClassifier classifier, LayoutContext context);
}
