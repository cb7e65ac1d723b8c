package layout.crossing;

import app.graph.layout.Graph2;

/**
 * The third phase of the hierarchic layout: places the nodes of the ordered layers.
 */
public interface PortConstraintSpec {
  void solve(Graph2 graph, EdgeClassifier classifier, Layering layering, LayoutSpec spec);
}
