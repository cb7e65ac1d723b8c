package app.graph.layout.bounds;

import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

/**
 * Brings the layout of a graph within given bounds.
 */
public final class GraphBounds {
  private GraphBounds() {
  }

  /**
   * Moves the node centers within the rectangle: the layout is centred on it and, where it is
   * larger, its center distances are shrunk to fit; node sizes stay.
   */
  public static void setBounds(Graph2 graph, double x, double y, double w, double h) {
    // Nothing to move. The extremes below would also stay at their start values.
    if (graph.isEmpty()) {
      return;
    }
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      minX = Math.min(minX, graph.getCenterX(v));
      maxX = Math.max(maxX, graph.getCenterX(v));
      minY = Math.min(minY, graph.getCenterY(v));
      maxY = Math.max(maxY, graph.getCenterY(v));
    }
    // Never above 1, so a small layout is only centred. A span of 0 counts as fitting. Example:
    // width 200 in w 100 gives 0.5.
    double scale = Math.min(1, Math.min(maxX > minX ? w / (maxX - minX) : 1, maxY > minY ? h / (maxY - minY) : 1));
    double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      graph.setCenter(v, x + w / 2 + (graph.getCenterX(v) - cx) * scale, y + h / 2 + (graph.getCenterY(v) - cy) * scale);
    }
  }
}
