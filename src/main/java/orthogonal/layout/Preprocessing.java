package orthogonal.layout;

import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;

/** Clears the routes of all edges before the layout: no bends, ports at the node centres. */
public class Preprocessing implements Core {
  public boolean canLayout(Graph2 graph) {
    return true;
  }

  public void doLayout(Graph2 graph) {
    // All bends and ports are dropped, so earlier routes do not carry into the layout.
    GraphLayoutUtils.resetAllEdges(graph);
  }
}
