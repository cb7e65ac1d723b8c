package app.view;

import app.graph.model.Edge2;

/**
 * Moves all bends of the edge pressed with the pointer, which keeps the segments of an
 * orthogonal edge parallel.
 */
public class DefaultMode extends MouseTool {
  private Edge2 edge;
  private double lastX;
  private double lastY;

  public void mousePressed(double x, double y) {
    // The last position is kept snapped, so each move is the difference of two snapped points.
    lastX = snapX(toWorldX(x));
    lastY = snapY(toWorldY(y));
    edge = hitTest(toWorldX(x), toWorldY(y)).getHitEdge();
  }

  public void mouseDragged(double x, double y) {
    double wx = snapX(toWorldX(x)), wy = snapY(toWorldY(y));
    if (edge != null) {
      getGraph().translateBends(getGraph().getEdgeRealizer(edge).bendCursor(), wx - lastX, wy - lastY);
      getGraph().updateAllViews();
    }
    // Updated even when no edge was pressed, so deltas always start from the last event.
    lastX = wx;
    lastY = wy;
  }

  public void mouseReleased(double x, double y) {
    edge = null;
    stop();
  }
}
