package app.view;

import java.awt.Cursor;

/**
 * Moves the end port of a selected edge that was pressed: the port follows the pointer within
 * the end node.
 */
public class LabelKeys extends MouseTool {
  private PointProvider port;
  private Figure figure;

  public Cursor getHoverCursor() {
    return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  }

  public void mousePressed(double x, double y) {
    HitResult hit = hitTest(toWorldX(x), toWorldY(y));
    port = hit.getHitPort();
    figure = hit.getHitPortFigure();
  }

  public void mouseDragged(double x, double y) {
    if (port != null) {
      double wx = snapX(toWorldX(x)), wy = snapY(toWorldY(y));
      // Points outside the end node are ignored, so the port stays inside it; offsets are taken
      // from the node's center.
      if (figure.containsPoint(wx, wy)) {
        port.setOffsets(wx - figure.getCenterX(), wy - figure.getCenterY());
        getGraph().updateAllViews();
      }
    }
  }

  public void mouseReleased(double x, double y) {
    port = null;
    stop();
  }
}
