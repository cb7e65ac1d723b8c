package app.layout.base;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.layout.orthogonal.core.LabelGraph;

/**
 * Marks in its edge map the edges whose present route is orthogonal, when the routes are fixed;
 * a labeling stage given the same map keeps their shapes. Without fixed routes nothing is marked.
 */
public class SelectionRouting extends RoutingSetup {
  private EdgeMap edgeMap;
  private boolean fixedRoute;

  public void setEdgeMap(EdgeMap edgeMap) {
    this.edgeMap = edgeMap;
  }

  public void setFixedRoute(boolean fixedRoute) {
    this.fixedRoute = fixedRoute;
  }

  public void prepare(LabelGraph labelGraph) {
    for (EdgeCursor ec = labelGraph.getGraph().edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // Every edge gets a value, so marks from an earlier run are overwritten. The edge map must
      // be set before prepare.
      edgeMap.setBool(e, fixedRoute && labelGraph.currentShape(e) != null);
    }
  }
}
