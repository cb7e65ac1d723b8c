package layout.crossing;

import app.graph.layout.Graph2;

/**
 * A step of the hierarchic layout that works on the placed layers, before the nodes inserted in
 * long edges are taken out again.
 */
public interface LayoutStage2 {
  /**
   * When held in LayoutStages, these run in list order.
   */
  void route(Graph2 graph, Layering layering, EdgeClassifier classifier);
}
