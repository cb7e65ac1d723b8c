package app.graph.layout.stage;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.layout.orthogonal.core.Phase;
import app.layout.planar.GraphContext;

/**
 * The phase of a compact orthogonal layout that flags, in its edge map, every edge whose present
 * route runs only horizontally and vertically, so that the labeling stage may keep it. It leaves
 * the graph as it is.
 */
public class ToolContext implements Phase {
  private boolean enabled;
  private EdgeMap flags;
  private GraphContext context;

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setEdgeMap(EdgeMap flags) {
    this.flags = flags;
  }

  public void setContext(GraphContext context) {
    this.context = context;
  }

  public void setLevel(int level) {
  }

  public void buildSplitGraph() {
    // When disabled, or on another kind of graph, the map keeps its earlier values.
    if (!enabled || !(context.graph() instanceof Graph2)) {
      return;
    }
    Graph2 graph = (Graph2) context.graph();
    for (Edge2 e : graph.edgeArray()) {
      EdgePath path = graph.getEdgePath(e);
      Point3 p = graph.getSourcePoint(e);
      boolean orthogonal = true;
      // The segments run from the source point through each bend to the target point, so 2 bends
      // give 3 segments.
      for (int i = 0; i <= path.size(); i++) {
        Point3 q = i < path.size() ? path.pointAt(i) : graph.getTargetPoint(e);
        // Coordinates must be exactly equal. A segment of length 0 counts as orthogonal.
        orthogonal &= p.x == q.x || p.y == q.y;
        p = q;
      }
      flags.setBool(e, orthogonal);
    }
  }

  public GraphContext getResultGraph() {
    return null;
  }

  public void restoreGraph() {
  }
}
